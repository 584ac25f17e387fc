// Stand-in for the SMS gateway client SimpleZenviaManager: an in-process gateway that validates, keeps and answers for each SMS.
package br.com.talbenex.integracaosms.service.impl;

import br.com.talbenex.integracaosms.service.ZenviaManager;
import br.com.talbenex.safersend.core.type.SmsMessageStatus;
import br.com.zenvia.client.request.SingleMessageSms;
import br.com.zenvia.client.response.CancelSmsResponse;
import br.com.zenvia.client.response.GetSmsStatusResponse;
import br.com.zenvia.client.response.ReceivedMessageResponse;
import br.com.zenvia.client.response.SendSmsResponse;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * Answers with the gateway status codes of SmsMessageStatus. An accepted SMS is kept under an id
 * given here; it is scheduled until its send time and sent after it. Nothing is ever received.
 */
public class SimpleZenviaManager implements ZenviaManager {

	/** Length of one SMS. */
	private static final int MAX_LENGTH = 160;

	/** Brazilian mobile number: optional country code 55, area code and 8 or 9 digits. */
	private static final Pattern MOBILE = Pattern.compile("(55)?\\d{10,11}");

	private final Map<String, SingleMessageSms> accepted = new ConcurrentHashMap<>();
	private final AtomicLong lastId = new AtomicLong();

	@Override
	public SendSmsResponse sendSms(SingleMessageSms sms) {
		SmsMessageStatus status = validate(sms);
		String id = null;
		if (status == SmsMessageStatus.Ok) {
			id = String.valueOf(lastId.incrementAndGet());
			accepted.put(id, sms);
		}
		return new SendSmsResponse(status.getValue(), status.getEvent(), id);
	}

	@Override
	public GetSmsStatusResponse getSmsStatus(String id) {
		SmsMessageStatus status = statusOf(id);
		return new GetSmsStatusResponse(status.getValue(), status.getEvent());
	}

	/**
	 * Only a still scheduled SMS can be cancelled (answer Ok; it is then forgotten); otherwise the
	 * answer is its current status.
	 */
	@Override
	public CancelSmsResponse cancelSms(String id) {
		SmsMessageStatus status = statusOf(id);
		if (status == SmsMessageStatus.SCHEDULED && accepted.remove(id) != null) {
			status = SmsMessageStatus.Ok;
		}
		return new CancelSmsResponse(status.getValue(), status.getEvent());
	}

	@Override
	public ReceivedMessageResponse listUnreadMessages() {
		return new ReceivedMessageResponse(SmsMessageStatus.Ok.getValue(), Collections.<SingleMessageSms>emptyList());
	}

	private SmsMessageStatus validate(SingleMessageSms sms) {
		if (sms.getMsg() == null || sms.getMsg().isEmpty()) {
			return SmsMessageStatus.EMPTYMESSAGECONTENT;
		}
		if (sms.getMsg().length() > MAX_LENGTH) {
			return SmsMessageStatus.MESSAGECONTENTOVERFLOW;
		}
		if (sms.getTo() == null || sms.getTo().isEmpty()) {
			return SmsMessageStatus.EMPTYMOBILE;
		}
		if (!MOBILE.matcher(sms.getTo()).matches()) {
			return SmsMessageStatus.INCORRECTMOBILE;
		}
		return SmsMessageStatus.Ok;
	}

	/** Unknown ids answer UNKNOWNERROR: the codes have no "not found". */
	private SmsMessageStatus statusOf(String id) {
		SingleMessageSms sms = id == null ? null : accepted.get(id);
		if (sms == null) {
			return SmsMessageStatus.UNKNOWNERROR;
		}
		return sms.getSchedule() > System.currentTimeMillis() ? SmsMessageStatus.SCHEDULED : SmsMessageStatus.SENT;
	}
}
