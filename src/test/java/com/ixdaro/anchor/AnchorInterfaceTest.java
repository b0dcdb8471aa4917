package com.ixdaro.anchor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class AnchorInterfaceTest {
    @Test
    public void resultsReachTheGameObjectOnceItIsSet() {
        PrintStream console = System.out;
        ByteArrayOutputStream unity = new ByteArrayOutputStream();
        System.setOut(new PrintStream(unity, true));
        try {
            // before setAnchorCallback the default callback only logs
            AnchorInterface.initAnchor();
            AnchorInterface.setAnchorCallback("Game", "OnAnchor");
            AnchorInterface.initAnchor();
            AnchorInterface.showAnchor("x");
        } finally {
            System.setOut(console);
        }
        assertEquals("Game OnAnchor {\"code\":2,\"msg\":\"Anchor Init Success!\"}\n"
                + "Game OnAnchor {\"code\":1,\"msg\":\"Not Support Anchor!\"}\n", unity.toString());
    }
}
