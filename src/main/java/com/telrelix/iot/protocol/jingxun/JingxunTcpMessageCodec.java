/*
 * Turns raw TCP frames from a device into property reports. Decoding runs inside Mono.defer: it
 * copies the payload and checks the FE DC header. It then reads a device id and a count of
 * four-byte values, and maps the first two values to temperature and humidity. Encoding returns an
 * empty Mono, so nothing is ever sent back to the device.
 */
package com.telrelix.iot.protocol.jingxun;

import com.alibaba.fastjson.JSON;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.util.HashMap;

import org.apache.commons.codec.binary.Hex;
import org.jetlinks.core.message.DeviceMessage;
import org.jetlinks.core.message.codec.DefaultTransport;
import org.jetlinks.core.message.codec.DeviceMessageCodec;
import org.jetlinks.core.message.codec.EncodedMessage;
import org.jetlinks.core.message.codec.FromDeviceMessageContext;
import org.jetlinks.core.message.codec.MessageDecodeContext;
import org.jetlinks.core.message.codec.MessageEncodeContext;
import org.jetlinks.core.message.codec.Transport;
import org.jetlinks.core.message.property.ReportPropertyMessage;
import org.jetlinks.core.utils.BytesUtils;
import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;

public class JingxunTcpMessageCodec implements DeviceMessageCodec {

    private final static Logger log = LoggerFactory.getLogger(JingxunTcpMessageCodec.class);

    @Override
    public Transport getSupportTransport() {
        return DefaultTransport.TCP;
    }

    @Override
    public Mono<DeviceMessage> decode(MessageDecodeContext context) {
        log.debug("收到消息：" );
        return Mono.defer(() -> {
            FromDeviceMessageContext ctx = ((FromDeviceMessageContext) context);
            ByteBuf byteBuf = context.getMessage().getPayload();
            // The bytes are read from absolute index 0 up to the readable length, which leaves the
            // buffer's reader index unchanged.
            byte[] payload = ByteBufUtil.getBytes(byteBuf, 0, byteBuf.readableBytes(), false);
            if (log.isDebugEnabled()) {
                log.debug("handle tcp message:\n{}", Hex.encodeHexString(payload));
            }
            //如果是FEDC开头
            if (payload.length >= 16 && payload[0] == (byte) 0xFE && payload[1] == (byte) 0xDC) {
                // The device id is the six big-endian bytes at offsets 3 to 8.
                long deviceId = BytesUtils.beToLong(payload, 3, 6);
                // The two bytes at offset 14 give the data length in bytes, and dividing by 4
                // turns it into a value count; for example, 0x0008 gives 2 values.
                int dataSize = BytesUtils.beToInt(payload, 14, 2) / 4;
                // At least two values are needed for temperature and humidity, and the count must
                // fit after the 16-byte header; for example, a 24-byte frame allows at most
                // (24-16)/4 = 2.
                if (dataSize < 2 || dataSize > (payload.length - 16) / 4) {
                    log.warn("invalid tcp message length:{}", payload.length);
                    return Mono.empty();
                }
                long data[] = new long[dataSize];
                for (int i = 0; i < dataSize; i++) {
                    // Each value is read as 4 signed big-endian bytes, so a reading below zero
                    // stays negative.
                    data[i] = BytesUtils.beToInt(payload, 16 + i * 4, 4);
                }
                System.out.println("deviceId = " + deviceId);
                System.out.println("data = " + data);
                HashMap<String, Object> properties = new HashMap<>();
                // Readings are sent in tenths, so a raw 253 becomes 25.3 and a raw -15 becomes
                // -1.5.
                properties.put("temperature", data[0] / 10.0);
                properties.put("humidity", data[1] / 10.0);
                ReportPropertyMessage reportPropertyMessage = new ReportPropertyMessage();
                reportPropertyMessage.setDeviceId(String.valueOf(deviceId));
                reportPropertyMessage.setTimestamp(System.currentTimeMillis());
                reportPropertyMessage.setProperties(properties);
                if (log.isDebugEnabled()) {
                    log.debug("精讯收到数据 : " + JSON.toJSON(reportPropertyMessage));
                }
                return Mono.just(reportPropertyMessage);
            }else {
                // A frame that is shorter than 16 bytes or lacks the FE DC start yields no
                // message.
                return Mono.empty();
            }
        });
    }

    @Override
    public Publisher<? extends EncodedMessage> encode(MessageEncodeContext context) {
        return Mono.empty();
    }
}
