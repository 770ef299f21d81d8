/*
 * Checks the TCP codec through the same provider path the platform uses. One frame must decode
 * into a property report with a device id, temperature and humidity. Several other frames must
 * decode to no message, and encoding must emit nothing.
 */
package com.telrelix.iot.protocol.jingxun;

import io.netty.buffer.Unpooled;

import org.apache.commons.codec.binary.Hex;
import org.jetlinks.core.message.Message;
import org.jetlinks.core.message.codec.DefaultTransport;
import org.jetlinks.core.message.codec.DeviceMessageCodec;
import org.jetlinks.core.message.codec.EncodedMessage;
import org.jetlinks.core.message.codec.FromDeviceMessageContext;
import org.jetlinks.core.message.property.ReportPropertyMessage;
import org.junit.Test;

import reactor.core.publisher.Flux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class JingxunTcpMessageCodecTest {

    /**
     * The codec is fetched through the provider, not constructed directly, so these tests also
     * cover its registration in the composite support.
     */
    private final DeviceMessageCodec codec = new JingxunProtocolSupportProvider().create(null)
        .flatMap(support -> support.getMessageCodec(DefaultTransport.TCP)).block();

    private Message decode(String hex) throws Exception {
        EncodedMessage message = EncodedMessage.simple(Unpooled.wrappedBuffer(Hex.decodeHex(hex.toCharArray())));
        // blockFirst returns null when the decode publisher completes empty, and the null
        // assertions rely on that.
        return Flux.from(codec.decode(FromDeviceMessageContext.of(null, message))).blockFirst();
    }

    @Test
    public void decodesDeviceIdTemperatureAndHumidity() throws Exception {
        ReportPropertyMessage message = (ReportPropertyMessage)
            decode("FEDC010000000012340000000000000CFFFFFF030000025A00000001");
        assertEquals("4660", message.getDeviceId());
        // assertEquals(Object, Object) compares boxed values, so the decoded property must be a
        // Double exactly equal to -25.3, not a float or a string.
        assertEquals(-25.3, message.getProperties().get("temperature"));
        assertEquals(60.2, message.getProperties().get("humidity"));
        // The size check rules out any extra properties decoded from the frame.
        assertEquals(2, message.getProperties().size());
    }

    @Test
    public void framesThatAreNotReportsGiveNoMessage() throws Exception {
        assertNull(decode("FEDD0100000000123400000000000008000000FD0000025A"));
        assertNull(decode("FEDC010000000012340000000000"));
        assertNull(decode("FEDC0100000000123400000000000004000000FD0000025A"));
        assertNull(decode("FEDC010000000012340000000000000C000000FD0000025A"));
    }

    @Test
    public void encodeSendsNothing() {
        // Encoding a null message is expected to complete without emitting anything.
        assertNull(Flux.from(codec.encode(null)).blockFirst());
    }
}
