/*
 * Contract that updates a Tracking record and finds one by its watermark code.
 */
package br.com.talbenex.safersend.core.service;

import br.com.talbenex.safersend.core.domain.Tracking;

public interface TrackingManager {
	
	public void update(Tracking tracking);


	public Tracking findByWatermark(String code);

}
