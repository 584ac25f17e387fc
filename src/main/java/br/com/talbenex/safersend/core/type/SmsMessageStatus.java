/*
 * Gateway SMS status codes held as string keys with descriptions. They are looked up by
 * description through fromString or by code through fromKey, and folded into the broader
 * MessageStatus by parse. Both lookups ignore case and return the first constant in declaration
 * order that matches. They return null for null or unmatched input.
 */
package br.com.talbenex.safersend.core.type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum SmsMessageStatus {

	Ok("00", "Ok"),
	SCHEDULED("01", "Scheduled"),
	SENT("02", "Sent"),
	DELIVERED("03", "Delivered"),
	NOTRECEIVED("04", "Not Received"),
	BLOCKEDNOCOVERAGE("05", "Blocked - No Coverage"),
	BLOCKEDBLACKLISTED("06", "Blocked - Black listed"),
	BLOCKEDINVALIDNUMBER("07", "Blocked - Invalid Number"),
	BLOCKEDCONTEDTNOTALLOWED("08", "Blocked - Content not allowed"),
	BLOCKEDMESSAGEEXPIRED("09", "Blocked - Message Expired"),
	BLOCKEDCONTEDTNOTALLOEWD("10", "Mensagem com mesmo Id já enviada"),
	EMPTYMESSAGECONTENT("010", "Conteúdo do SMS vazio"),
	MESSAGECONTENTOVERFLOW("012", "Conteúdo do SMS muito longo"),
	INCORRECTMOBILE("013", "Celular destinatário está incompleto ou inválido"),
	EMPTYMOBILE("014", "Celular destinatário vazio"),
	IDOVERFLOW("016", "Identificador com tamanho maior que o limite máximo"),
	MESSAGESAMEID("080", "Identificador do SMS já foi utilizado nas últimas 24 horas"),
	INTERNATIONALNOTALLOWED("141", "A conta não permite o envio de SMS internacional"),
	AUTHENTICATIONERROR("900", "Erro de autenticação"),
	ACCOUNTLIMITREACHED("990", "O limite de créditos de sua conta foi atingido"),
	WRONGOPERATION("998", "Operação de chamada inexistente"),
	UNKNOWNERROR("999", "Erro desconhecido");
	
	private String value;
	private String event;

	private SmsMessageStatus(String value, String event) {
		this.value = value;
		this.event = event;
	}
	
	public String getValue() {
		return value;
	}
	
	public String getEvent() {
		return event;
	}
	
	/**
	 * Matches on the description, not the code; for example "sent" returns SENT and "02" returns
	 * null.
	 */
	public static SmsMessageStatus fromString(String event) {
		if (event != null) {
			for (SmsMessageStatus m : SmsMessageStatus.values()) {
				if (event.equalsIgnoreCase(m.event)) {
					return m;
				}
			}
		}
		return null;
	}
	
	/**
	 * Codes compare as strings, so "10" and "010" select different constants, and "1" matches
	 * nothing.
	 */
	public static SmsMessageStatus fromKey(String key) {
		if(key != null) {
			for (SmsMessageStatus m : SmsMessageStatus.values()) {
				if(m.value.equalsIgnoreCase(key)) {
					return m;
				}
			}
		}
		return null;
	}
	
	/**
	 * Codes 00, 01 and 02 map to REQUEST and 03 maps to DELIVERED; every other input becomes
	 * BOUNCE, including null, unknown strings and error codes such as 900.
	 */
	public static MessageStatus parse(String value) {
		List<String> sendList = new ArrayList<String>(Arrays.asList("00", "01", "02"));
		
		if(sendList.contains(value)) {
			return MessageStatus.REQUEST;
		}else if("03".equalsIgnoreCase(value)) {
			return MessageStatus.DELIVERED;
		}else {
			return MessageStatus.BOUNCE;
		}
	}
}
