/*
 * Describes one tracking event for webhook output. Jackson omits null fields, so only the
 * event-specific parts that were set appear.
 */
package br.com.talbenex.safersend.core.dto;

import java.util.Date;

import lombok.Data;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@Data
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class TrackingDto {

    /**
     * As a primitive, trackingId is always written, as 0 when unset.
     */
    private long trackingId;

    private Date timestamp;

    private String event;

    private BounceDto bounce;

    private DroppedDto dropped;

    private String payload;

    private String remoteAddr;

    private String userAgent;
}
