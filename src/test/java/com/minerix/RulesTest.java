/*
 * Checks three rules with plain JUnit and no Android runtime: Utils.getMd5 on a fixed word,
 * Utils.distance for a point against itself and against a nearby point, and how MapsDirection
 * turns a Directions XML reply into route points and a duration text. The route test builds its
 * XML in memory through xml, so no network is used.
 */
package com.minerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.minerix.utils.MapsDirection;
import com.minerix.utils.Utils;

import java.io.ByteArrayInputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

/** The rules the app rests on: the password hash, checkpoint distances, reading a route. */
public class RulesTest {

    /**
     * Parses the text as UTF-8 with the JDK's DOM builder, the same parser
     * MapsDirection.getDocument applies to a network reply.
     */
    private static Document xml(String text) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(text.getBytes("UTF-8")));
    }

    @Test
    public void passwordHashIsLowercaseHexMd5() {
        // assertEquals compares exactly, so the digest must come back as 32 lowercase hex
        // characters with no separators or uppercase letters.
        assertEquals("fe01ce2a7fbac8fafaed7c982a04e229", Utils.getMd5("demo"));
    }

    @Test
    public void distanceInKilometresAndZeroForTheSamePoint() {
        // With the unit character ' ' an identical point must give exactly 0.0, since the
        // tolerance is zero; 'K' gives kilometres, checked to within 5 m.
        assertEquals(0.0, Utils.distance(43.7731, 11.2558, 43.7731, 11.2558, ' '), 0.0);
        // Two checkpoints about 238 m apart: inside 0.06 km is "entered", beyond 0.1 km "away".
        assertEquals(0.238, Utils.distance(43.7731, 11.2558, 43.7714, 11.2540, 'K'), 0.005);
    }

    @Test
    public void routeIsReadStepByStepWithTheLegDuration() throws Exception {
        MapsDirection md = new MapsDirection();
        assertNull(md.getDirection(null));
        // A reply without step elements gives an empty list, not null; only a null document gives
        // null.
        assertTrue(md.getDirection(xml("<DirectionsResponse><status>ZERO_RESULTS</status></DirectionsResponse>")).isEmpty());
        Document doc = xml("<DirectionsResponse><route><leg><step>"
                + "<start_location><lat>38.5</lat><lng>-120.2</lng></start_location>"
                + "<end_location><lat>43.252</lat><lng>-126.453</lng></end_location>"
                + "<polyline><points>_p~iF~ps|U_ulLnnqC_mqNvxq`@</points></polyline>"
                + "<duration><value>60</value><text>1 min</text></duration></step>"
                + "<duration><value>600</value><text>10 mins</text></duration></leg></route></DirectionsResponse>");
        List<LatLng> points = md.getDirection(doc);
        // Five points are the step's start_location, the three points decoded from its polyline,
        // then its end_location.
        assertEquals(5, points.size());
        // Index 2 is the second decoded point, so it checks that decodePolyline adds each delta to
        // the running latitude and longitude.
        assertEquals(40.7, points.get(2).latitude, 1e-9);
        assertEquals(-120.95, points.get(2).longitude, 1e-9);
        assertEquals(-126.453, points.get(4).longitude, 1e-9);
        // The step also holds a duration ("1 min"), but getDurationText only reads the duration
        // that is a direct child of the first leg.
        assertEquals("10 mins", md.getDurationText(doc));
    }
}
