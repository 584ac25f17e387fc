/*
 * Holds counts per operating system, browser and device. Lombok's @Data generates the accessors,
 * equals, hashCode and toString.
 */
package br.com.talbenex.safersend.core.domain;

import java.io.Serializable;

import lombok.Data;

@Data
public class DeviceInfo implements Serializable{

    private Long so_count;
    private String so;
    private Long browser_count;
    private String browser;
    private Long device_count;
    private String device;

    
}
