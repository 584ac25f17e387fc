/*
 * Carries one message status with an array of statistic values, which JAXB marshals straight from
 * the fields. The single-argument constructor leaves data null until setData is called, and JAXB
 * uses the no-arg constructor to create instances.
 */
package br.com.talbenex.safersend.core.dto;

import br.com.talbenex.safersend.core.type.MessageStatus;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class EffectivenessStatisticsDataDto {
    private MessageStatus name;
    private Object[] data;

    public EffectivenessStatisticsDataDto() {
    }

    public EffectivenessStatisticsDataDto(MessageStatus name, Object[] data) {
        this.name = name;
        this.data = data;
    }

    public EffectivenessStatisticsDataDto(MessageStatus name) {
        this.name = name;
    }

    public MessageStatus getName() {
        return name;
    }

    public void setName(MessageStatus name) {
        this.name = name;
    }

    public Object[] getData() {
        return data;
    }

    public void setData(Object[] data) {
        this.data = data;
    }
}
