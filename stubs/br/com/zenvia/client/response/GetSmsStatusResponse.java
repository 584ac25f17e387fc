// Stand-in for the Zenvia SMS SDK class GetSmsStatusResponse: status of a sent SMS.
package br.com.zenvia.client.response;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class GetSmsStatusResponse {

	private String statusCode;
	private String statusDescription;
}
