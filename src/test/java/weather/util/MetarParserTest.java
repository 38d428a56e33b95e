/*
 * Checks the icon MetarParser picks, with or without the METAR prefix. The first sky group wins
 * (BKN before OVC), CLR gives skc.png, +FC gives tornado.png, and a report with no sky group gives
 * null.
 */
package weather.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetarParserTest {

    @Test
    public void firstSkyWordDecidesTheIcon() {
        assertEquals("few.png", new MetarParser("METAR KPHL 161954Z 18005KT 10SM FEW250 07/01 A3001").getIconName());
        assertEquals("bkn.png", new MetarParser("KPHL 161954Z 18005KT 10SM BKN030 OVC050 07/01 A3001").getIconName());
        assertEquals("skc.png", new MetarParser("KDEN 161953Z 00000KT 10SM CLR 02/M08 A3012").getIconName());
        assertEquals("tornado.png", new MetarParser("KOKC 161953Z 20030G45KT 1SM +FC TSRA OVC010 22/20 A2950").getIconName());
        assertNull(new MetarParser("KSEA 161953Z 18005KT 10SM 07/01 A3001").getIconName());
    }
}
