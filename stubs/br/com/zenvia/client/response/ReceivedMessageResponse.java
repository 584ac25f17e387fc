// Stand-in for the Zenvia SMS SDK class ReceivedMessageResponse: SMS received and not read yet.
package br.com.zenvia.client.response;

import java.util.List;

import br.com.zenvia.client.request.SingleMessageSms;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ReceivedMessageResponse {

	private String statusCode;
	private List<SingleMessageSms> receivedMessages;
}
