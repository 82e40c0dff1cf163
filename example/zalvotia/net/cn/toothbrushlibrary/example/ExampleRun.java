/*
 * Runs the example app against the toothbrush stand-in: mvn -q test -Dtest=ExampleRun
 */
package zalvotia.net.cn.toothbrushlibrary.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zalvotia.net.cn.toothbrushlibrary.stubs.FakeToothbrush;

@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() {
        ExampleHost host = new ExampleHost();
        FakeToothbrush brush = new FakeToothbrush("C0:FF:EE:00:00:01", "Toothbrush");
        host.start();
        brush.advertise();
        host.settle();
        host.finish();
    }
}
