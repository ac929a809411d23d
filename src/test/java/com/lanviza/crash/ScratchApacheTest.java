package com.lanviza.crash;

import static org.junit.Assert.assertEquals;

import com.lanviza.lifecycle.Session;
import com.lanviza.network.client.EndpointClient;
import java.lang.reflect.Proxy;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.VendorService;

@RunWith(RobolectricTestRunner.class)
public class ScratchApacheTest {
    @Test
    public void posts() throws Exception {
        VendorService service = new VendorService(0, "", "app-token");
        service.start();
        Session s = (Session) Proxy.newProxyInstance(Session.class.getClassLoader(), new Class[] {Session.class},
                (p, m, a) -> m.getName().equals("isActive") ? Boolean.FALSE : m.getName().equals("getDeviceInfo") ? new JSONObject("{\"a\":1}") : null);
        Thread t = new CrashReportSender(Thread.currentThread(), new IllegalStateException("boom"), null, s.getDeviceInfo(), new EndpointClient(service.getUrl()));
        t.start(); t.join();
        System.out.println("POSTS " + service.crashPosts());
        System.out.println("SRC " + org.apache.http.conn.ssl.SSLSocketFactory.class.getProtectionDomain().getCodeSource());
        System.out.println("SRC " + org.apache.http.params.HttpParams.class.getProtectionDomain().getCodeSource());
        assertEquals(1, service.crashPosts().size());
        service.stop();
    }
}
