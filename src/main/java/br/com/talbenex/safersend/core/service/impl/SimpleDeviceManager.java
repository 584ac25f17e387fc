/*
 * Builds device statistics for an account over a date range by calling the database function
 * count_devices through a native query. Before binding, adjustDate widens the range to whole days,
 * so the start is set to 00:00:00.000 and the end to 23:59:59.999. Each result row holds three
 * count/name pairs, for operating system, browser and device, and each row is copied into one
 * DeviceInfo.
 */
package br.com.talbenex.safersend.core.service.impl;

import br.com.talbenex.safersend.core.dao.DAO;
import br.com.talbenex.safersend.core.domain.DeviceInfo;
import br.com.talbenex.safersend.core.service.DeviceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The Class SimpleDeviceManager.
 *
 */
@Service
@Transactional
public class SimpleDeviceManager implements DeviceManager {

	static final Logger LOG = LoggerFactory.getLogger(SimpleDeviceManager.class);

	/**
	 * Typed as Object[] because only raw native rows are read; no entity is mapped.
	 */
	private DAO<Object[]> dao;

	@PersistenceContext
	public void setEntityManager(EntityManager entityManager) {
		this.dao = new DAO<>(entityManager, Object[].class);
	}

	/* (non-Javadoc)
	 * @see br.com.talbenex.safersend.core.service.DeviceManager#getDevicesInfo(java.lang.Long, java.util.Date, java.util.Date)
	 */
	@Override
	@Transactional(readOnly = true)
	public List<DeviceInfo> getDevicesInfo(Long accountId, Date startDate, Date endDate) {

		List<DeviceInfo> devices = new ArrayList<DeviceInfo>();

		try {
			
			StringBuilder sql = new StringBuilder("select * from ");
			sql.append("count_devices(:accountId, :startDate, :endDate) ");
			
			Query query = dao.createNativeQuery(sql.toString());
			query.setParameter("accountId", accountId);
			query.setParameter("startDate", adjustDate(startDate, 0, 0, 0));
			query.setParameter("endDate", adjustDate(endDate, 23, 59, 59));

			// Each element is one row with at least six columns, read in the order below.
			List<Object[]> listObject = query.getResultList();
			
			if (listObject != null && !listObject.isEmpty()) {
				
				for (Object[] row : listObject) {
					DeviceInfo device = new DeviceInfo();
					
					// A null column becomes -1 for counts and the text "-1" for names, so a
					// missing value is marked instead of reading as zero.
					device.setSo_count(row[0] != null ? Long.valueOf(row[0].toString()) : -1);
					device.setSo(row[1] != null ? row[1].toString() : "-1");
					
					device.setBrowser_count(row[2] != null ? Long.valueOf(row[2].toString()) : -1);
					device.setBrowser(row[3] != null ? row[3].toString() : "-1");
					
					device.setDevice_count(row[4] != null ? Long.valueOf(row[4].toString()) : -1);
					device.setDevice(row[5] != null ? row[5].toString() : "-1");
					
					devices.add(device);
				}
			}

		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}

		return devices;
	}

	/**
	 * Adjust date.
	 *
	 * @param toAdjust the to adjust
	 * @param hour the hour
	 * @param minute the minute
	 * @param second the second
	 * @return the date
	 */
	public static Date adjustDate(Date toAdjust, int hour, int minute, int second) {

		// Uses the default time zone; the milliseconds close the second 59 (end of day) and are
		// zero otherwise.
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTime(toAdjust);
		// Example: a date at 14:20 with (23, 59, 59) becomes 23:59:59.999 on the same day, and
		// with (0, 0, 0) it becomes 00:00:00.000.
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.SECOND, second);
		calendar.set(Calendar.MILLISECOND, second == 59 ? 999 : 0);

		return calendar.getTime();
	}
}
