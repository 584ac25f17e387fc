/*
 * Passes tracking events on to MessageManager: add records a Tracking inside a transaction and
 * sendReport asks for its report. There is no logic of its own here.
 */
package br.com.talbenex.safersend.core.service.impl;

import br.com.talbenex.safersend.core.domain.Tracking;
import br.com.talbenex.safersend.core.service.MessageManager;
import br.com.talbenex.safersend.core.service.NotificationManager;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.tsp.TSPException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class SimpleNotificationManager implements NotificationManager {

	@Autowired
	private MessageManager messageManager;

	@Override
	@Transactional
	public void add(Tracking tracking) throws IOException, TSPException, NoSuchAlgorithmException {
		messageManager.addTracking(tracking);
	}
	
	@Override
	public void sendReport(Tracking tracking) {
		// Carries no method-level annotation, so it runs under the class-level transactional
		// setting.
		messageManager.sendReport(tracking);
	}

}
