// Stand-in for the Zenvia SMS SDK class SingleMessageSms: one SMS to send.
package br.com.zenvia.client.request;

import br.com.zenvia.client.enums.CallbackOption;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SingleMessageSms {

	private String from;
	private String to;
	private String msg;
	private CallbackOption callbackOption;
	/** Send time in epoch milliseconds; 0 sends at once. */
	private long schedule;
}
