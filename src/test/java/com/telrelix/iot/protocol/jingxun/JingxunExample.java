/*
 * Runs the built protocol jar from the command line. The jar is loaded the way the platform loads
 * a jar protocol package, its TCP codec is taken, and the first message decoded from each hex
 * frame argument is printed.
 */
package com.telrelix.iot.protocol.jingxun;

import io.netty.buffer.Unpooled;

import java.util.Collections;

import org.apache.commons.codec.binary.Hex;
import org.jetlinks.core.ProtocolSupport;
import org.jetlinks.core.message.codec.DefaultTransport;
import org.jetlinks.core.message.codec.DeviceMessageCodec;
import org.jetlinks.core.message.codec.EncodedMessage;
import org.jetlinks.core.message.codec.FromDeviceMessageContext;
import org.jetlinks.supports.protocol.management.ProtocolSupportDefinition;
import org.jetlinks.supports.protocol.management.jar.JarProtocolSupportLoader;

import reactor.core.publisher.Flux;

/**
 * Does the platform's part: loads the built jar as a jar protocol package and decodes
 * each hex frame given after the jar's path.
 */
public class JingxunExample {

    public static void main(String[] args) throws Exception {
        ProtocolSupportDefinition definition = new ProtocolSupportDefinition();
        definition.setId("jingxun-tcp");
        definition.setProvider("jar");
        // args[0] is the jar path, so running with no arguments throws here before anything is
        // loaded.
        definition.setConfiguration(Collections.singletonMap("location", args[0]));
        ProtocolSupport support = new JarProtocolSupportLoader().load(definition).block();
        DeviceMessageCodec codec = support.getMessageCodec(DefaultTransport.TCP).block();
        for (int i = 1; i < args.length; i++) {
            // decodeHex rejects odd-length or non-hex input with a DecoderException, which main
            // rethrows, stopping at that frame.
            byte[] bytes = Hex.decodeHex(args[i].toCharArray());
            // The session is null because no connection exists. Only the first emitted message is
            // kept, and a frame that decodes to nothing leaves it null, which prints as "no
            // message".
            Object message = Flux.from(codec.decode(FromDeviceMessageContext.of(
                null, EncodedMessage.simple(Unpooled.wrappedBuffer(bytes))))).blockFirst();
            System.out.println(message == null ? "no message" : message);
        }
    }
}
