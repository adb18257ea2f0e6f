/*
 * Walks every ItofooProtocol.BabyEvent and checks that valueOf(number) gives the same constant
 * back and that each number lies between 1 and 100000. Numbers with no type map to null.
 */
package com.velvivex.itofoo.protocol;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Event numbers go over the wire and into SparseArrays keyed by number: each must map back. */
public class ItofooProtocolTest {
    @Test
    public void everyTypeMapsBackFromItsNumberAndUnknownNumbersGiveNull() {
        // assertSame holds only if no two types share a number, since otherwise one would map back
        // to the other.
        for (ItofooProtocol.BabyEvent type : ItofooProtocol.BabyEvent.values()) {
            assertSame(type, ItofooProtocol.BabyEvent.valueOf(type.getEvent()));
            // EventEntry keys single types and its entry groups (100001..100004) in one map
            assertTrue(type.getEvent() > 0 && type.getEvent() < 100001);
        }
        // Zero and the number just past _xxEnd both lie outside every type, so they give null.
        assertNull(ItofooProtocol.BabyEvent.valueOf(0));
        assertNull(ItofooProtocol.BabyEvent.valueOf(ItofooProtocol.BabyEvent._xxEnd.getEvent() + 1));
    }
}
