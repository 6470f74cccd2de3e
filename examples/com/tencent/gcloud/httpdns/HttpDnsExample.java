package com.tencent.gcloud.httpdns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Resolves -Dhttpdns.names through the stub HTTP DNS server at -Dhttpdns.server, twice.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpDnsExample {
    @Test
    public void resolve() {
        String server = System.getProperty("httpdns.server", "127.0.0.1:8053");
        System.setProperty("httpdns.server", server);
        System.setProperty("httpdns.report.url", System.getProperty("httpdns.report.url", "http://" + server + "/report"));
        HttpDnsService service = new HttpDnsService();
        service.init(RuntimeEnvironment.getApplication(), "example", System.getProperty("httpdns.id", "1"),
                System.getProperty("httpdns.key", "stubkey"), false, Integer.getInteger("httpdns.timeout", 2000));
        String[] names = System.getProperty("httpdns.names", "svc.test,localhost").split(",");
        for (String pass : new String[]{"", " (again)"}) {
            for (String name : names) {
                System.out.println(name + " -> " + service.getAddrByName(name) + pass);
            }
        }
    }
}
