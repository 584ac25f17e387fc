// Stand-in for the Zenvia SMS SDK class SendSmsResponse: answer to an SMS send.
package br.com.zenvia.client.response;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class SendSmsResponse {

	private String statusCode;
	private String statusDescription;
	/** Gateway id of the accepted SMS (null when refused), for status look-ups and cancels. */
	private String id;
}
