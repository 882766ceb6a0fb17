package net.lorvevex.client;

import android.content.Context;

import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/** X.509 trust manager boc quanh trust store Android.

    Khi stock trust manager tu choi mot chuoi VA co cert trong chuoi het han /
    chua co hieu luc theo GIO MAY (dong ho may sai), chuoi duoc kiem lai bang
    PKIX tai mot thoi diem ma moi cert trong chuoi deu con hieu luc. Leaf phai
    cho phep serverAuth. Moi loi khac van nem loi goc. */
final class ClockTolerantTrust extends X509ExtendedTrustManager {

    /** EKU id-kp-serverAuth. */
    private static final String EKU_SERVER_AUTH = "1.3.6.1.5.5.7.3.1";

    /** Bat len lan dau mot chuoi duoc chap nhan du dong ho may sai. */
    static volatile boolean clockWrongSeen = false;

    /** Root ISRG kem app, duoc them vao anchors ben canh CA he thong. */
    private static final int[] BUNDLED = {
        R.raw.isrg_root_x1, R.raw.isrg_root_x2, R.raw.isrg_root_yr,
    };

    private final Context app;          // de doc root kem app
    private final X509TrustManager base; // stock trust manager
    private final X509ExtendedTrustManager baseExt;
    private volatile Set<TrustAnchor> anchors;

    private ClockTolerantTrust(Context app, X509TrustManager base) {
        this.app = app;
        this.base = base;
        this.baseExt = (base instanceof X509ExtendedTrustManager)
                ? (X509ExtendedTrustManager) base : null;
    }

    /** Tra ve (va cache) cac trust anchor: CA he thong trong "AndroidCAStore"
        cong voi root kem app. Loi doc chi duoc ghi log. */
    private Set<TrustAnchor> anchors() {
        Set<TrustAnchor> c = anchors;
        if (c != null) return c;
        Set<TrustAnchor> s = new HashSet<>();
        // System CAs of the stock store
        try {
            KeyStore ks = KeyStore.getInstance("AndroidCAStore");
            ks.load(null, null);
            Enumeration<String> aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                String a = aliases.nextElement();
                if (!a.startsWith("system:")) continue;
                Certificate cert = ks.getCertificate(a);
                if (cert instanceof X509Certificate) {
                    s.add(new TrustAnchor((X509Certificate) cert, null));
                }
            }
        } catch (Exception e) {
            CrashLog.step("ClockTolerantTrust: khong doc duoc AndroidCAStore: " + e);
        }
        // Bundled roots, always added
        try {
            java.security.cert.CertificateFactory cf =
                    java.security.cert.CertificateFactory.getInstance("X.509");
            for (int id : BUNDLED) {
                try (java.io.InputStream in = app.getResources().openRawResource(id)) {
                    s.add(new TrustAnchor((X509Certificate) cf.generateCertificate(in),
                            null));
                } catch (Exception e1) {
                    CrashLog.step("ClockTolerantTrust: loi root kem app " + id
                            + ": " + e1);
                }
            }
        } catch (Exception e2) {
            CrashLog.step("ClockTolerantTrust: " + e2);
        }
        return anchors = s;
    }

    /** Co mot cert trong chuoi het han/chua co hieu luc tinh theo GIO MAY. */
    private static boolean clockProblem(X509Certificate[] chain) {
        java.util.Date now = new java.util.Date();
        for (X509Certificate c : chain) {
            try {
                c.checkValidity(now);
            } catch (CertificateExpiredException | CertificateNotYetValidException e) {
                return true;
            }
        }
        return false;
    }

    /** Stock tu choi chuoi: chi chap nhan neu loi do dong ho va chuoi hop le
        khi bo qua ngay; neu khong thi nem lai loi goc. */
    private void fallback(X509Certificate[] chain, CertificateException original)
            throws CertificateException {
        if (chain == null || chain.length == 0 || !clockProblem(chain)) {
            throw original; // khong phai loi dong ho -> giu loi that
        }
        if (!serverAuthOk(chain[0]) || !validIgnoringClock(chain)) {
            throw original;
        }
        if (!clockWrongSeen) {
            clockWrongSeen = true;
            CrashLog.step("TLS: dong ho may sai (" + new java.util.Date()
                    + "), da kiem chuoi chu ky bo qua ngay: "
                    + original.getMessage());
        }
    }

    /** Cai lam default SSLSocketFactory cua HttpsURLConnection. */
    public static void install(Context app) {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null); // AndroidCAStore -> stock X509TrustManager
            X509TrustManager base = null;
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    base = (X509TrustManager) tm;
                    break;
                }
            }
            if (base == null) return;
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[]{
                    new ClockTolerantTrust(app.getApplicationContext(), base)}, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        } catch (Throwable t) {
            CrashLog.step("ClockTolerantTrust.install loi: " + t); // van con stock trust
        }
    }

    /** Leaf khong co EKU hoac co serverAuth. */
    private static boolean serverAuthOk(X509Certificate leaf) {
        try {
            java.util.List<String> eku = leaf.getExtendedKeyUsage();
            return eku == null || eku.contains(EKU_SERVER_AUTH);
        } catch (Exception e) {
            return false;
        }
    }

    /** Thu cac doan dau cua chuoi, dai nhat truoc, va xac minh PKIX moi doan
        tai mot thoi diem ma moi cert trong doan deu con hieu luc.
        Revocation tat. */
    private boolean validIgnoringClock(X509Certificate[] chain) {
        Set<TrustAnchor> a = anchors();
        if (a.isEmpty()) return false;
        try {
            java.security.cert.CertificateFactory cf =
                    java.security.cert.CertificateFactory.getInstance("X.509");
            java.security.cert.CertPathValidator cpv =
                    java.security.cert.CertPathValidator.getInstance("PKIX");
            for (int k = chain.length; k >= 1; k--) {
                List<X509Certificate> head = Arrays.asList(chain)
                        .subList(0, k);
                // latest notBefore / earliest notAfter of this prefix
                long instant = Long.MIN_VALUE, earliestEnd = Long.MAX_VALUE;
                for (X509Certificate cert : head) {
                    instant = Math.max(instant, cert.getNotBefore().getTime());
                    earliestEnd = Math.min(earliestEnd, cert.getNotAfter().getTime());
                }
                if (instant > earliestEnd) continue;
                try {
                    java.security.cert.PKIXParameters p =
                            new java.security.cert.PKIXParameters(a);
                    p.setRevocationEnabled(false);
                    p.setDate(new java.util.Date(Math.min(instant + 60_000,
                            earliestEnd)));
                    cpv.validate(cf.generateCertPath(head), p);
                    return true;
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            CrashLog.step("ClockTolerantTrust: " + e);
        }
        return false;
    }

    /* ===== X509TrustManager ===== */
    @Override public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException { base.checkClientTrusted(chain, authType); }

    @Override public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        try {
            base.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            fallback(chain, e);
        }
    }

    @Override public X509Certificate[] getAcceptedIssuers() { return base.getAcceptedIssuers(); }

    /* ===== X509ExtendedTrustManager ===== */

    @Override public void checkClientTrusted(X509Certificate[] chain, String a, Socket s)
            throws CertificateException {
        if (baseExt != null) baseExt.checkClientTrusted(chain, a, s);
        else base.checkClientTrusted(chain, a);
    }

    @Override public void checkClientTrusted(X509Certificate[] chain, String a, SSLEngine e)
            throws CertificateException {
        if (baseExt != null) baseExt.checkClientTrusted(chain, a, e);
        else base.checkClientTrusted(chain, a);
    }

    @Override public void checkServerTrusted(X509Certificate[] chain, String a, Socket s)
            throws CertificateException {
        try {
            if (baseExt != null) baseExt.checkServerTrusted(chain, a, s);
            else base.checkServerTrusted(chain, a);
        } catch (CertificateException e) {
            fallback(chain, e);
        }
    }

    @Override public void checkServerTrusted(X509Certificate[] chain, String a, SSLEngine e)
            throws CertificateException {
        try {
            if (baseExt != null) baseExt.checkServerTrusted(chain, a, e);
            else base.checkServerTrusted(chain, a);
        } catch (CertificateException ex) {
            fallback(chain, ex);
        }
    }
}
