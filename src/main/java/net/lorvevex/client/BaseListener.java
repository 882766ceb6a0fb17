/*
 * Declares an empty abstract class with no fields or methods of its own.
 */
package net.lorvevex.client;

public abstract class BaseListener {
}
