// Stand-in for the Zenvia SMS SDK class CancelSmsResponse: answer to an SMS cancel.
package br.com.zenvia.client.response;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class CancelSmsResponse {

	private String statusCode;
	private String statusDescription;
}
