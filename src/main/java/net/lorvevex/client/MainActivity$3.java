package net.lorvevex.client;
