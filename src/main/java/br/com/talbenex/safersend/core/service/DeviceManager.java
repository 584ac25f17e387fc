/*
 * Contract returning the device information recorded for an account between a start date and an
 * end date.
 */
package br.com.talbenex.safersend.core.service;

import br.com.talbenex.safersend.core.domain.DeviceInfo;

import java.util.Date;
import java.util.List;

/**
 * 
 *         Defines contract for DeviceManager
 */
public interface DeviceManager {

	List<DeviceInfo> getDevicesInfo(Long idAccount, Date start, Date end);

}
