// Stand-in for the SMS gateway client interface ZenviaManager (the maker's Zenvia integration library).
package br.com.talbenex.integracaosms.service;

import br.com.zenvia.client.request.SingleMessageSms;
import br.com.zenvia.client.response.CancelSmsResponse;
import br.com.zenvia.client.response.GetSmsStatusResponse;
import br.com.zenvia.client.response.ReceivedMessageResponse;
import br.com.zenvia.client.response.SendSmsResponse;

public interface ZenviaManager {

	SendSmsResponse sendSms(SingleMessageSms sms);

	GetSmsStatusResponse getSmsStatus(String id);

	CancelSmsResponse cancelSms(String id);

	ReceivedMessageResponse listUnreadMessages();
}
