// Stand-in for the Zenvia SMS SDK class CallbackMtRequest: status callback of a sent SMS.
package br.com.zenvia.client.response;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class CallbackMtRequest {

	private String status;
	private String statusDetail;
	private String statusDetailMessage;
}
