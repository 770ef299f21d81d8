/*
 * Builds the protocol support that the JetLinks runtime asks this service provider for. It is one
 * composite support that carries the default metadata codec and one message codec, returned in an
 * already-completed Mono.
 */
package com.telrelix.iot.protocol.jingxun;

import org.jetlinks.core.ProtocolSupport;
import org.jetlinks.core.defaults.CompositeProtocolSupport;
import org.jetlinks.core.metadata.DeviceMetadataCodecs;
import org.jetlinks.core.spi.ProtocolSupportProvider;
import org.jetlinks.core.spi.ServiceContext;

import reactor.core.publisher.Mono;

public class JingxunProtocolSupportProvider implements ProtocolSupportProvider {

    @Override
    public Mono<ProtocolSupport> create(ServiceContext context) {
        CompositeProtocolSupport support = new CompositeProtocolSupport();
        // The example runner defines its jar package with this same id.
        support.setId("jingxun-tcp");
        support.setName("Jingxun TCP");
        support.setMetadataCodec(DeviceMetadataCodecs.defaultCodec());
        support.addMessageCodecSupport(new JingxunTcpMessageCodec());
        return Mono.just(support);
    }
}
