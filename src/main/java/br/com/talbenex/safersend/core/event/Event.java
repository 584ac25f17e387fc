/*
 * Contract for notification events: each one reports which NotificationType it represents.
 */
package br.com.talbenex.safersend.core.event;

import br.com.talbenex.safersend.core.type.NotificationType;

public interface Event {

	public NotificationType getNotificationType();

}
