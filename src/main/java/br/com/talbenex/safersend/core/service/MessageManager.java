package br.com.talbenex.safersend.core.service;

import br.com.talbenex.safersend.core.domain.SaferMessage;
import br.com.talbenex.safersend.core.domain.SaferMessageContent;
import br.com.talbenex.safersend.core.domain.Tracking;
import br.com.talbenex.safersend.core.dto.MessageByStatusDto;
import br.com.talbenex.safersend.core.type.MessageStatus;
import br.com.zenvia.client.response.CallbackMtRequest;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.bouncycastle.tsp.TSPException;

/**
 *         Defines contract for MessageManager
 */
public interface MessageManager {

	public void setEntityManager(EntityManager entityManager);

	/**
	 * Sends the tracking report to the message's account.
	 */
	public void sendReport(Tracking tracking);
	
	void add(SaferMessage saferMessage);

	void update(SaferMessage saferMessage);

	/**
	 * Stores the tracking event with a timestamp, hence the TSP and hash exceptions.
	 */
	void addTracking(Tracking tracking) throws IOException, TSPException, NoSuchAlgorithmException;

	/**
	 * Records an SMS status change coming from the provider callback.
	 */
	void addSmsTracking(SaferMessage saferMessage, MessageStatus status, CallbackMtRequest callbackMtRequest)
			throws IOException, TSPException, NoSuchAlgorithmException;

	/**
	 * Records an opening of the message tagged tag, seen from ip for email.
	 */
	void addOpeningTracking(String tag, String ip, String email) throws Exception;

	/**
	 * Like the other overload, but returns bytes for the response, with extra data in map.
	 */
	byte[] addOpeningTracking(String tag, String ip, String email, Map<String, String> map);

	SaferMessage get(String messageId);

	SaferMessageContent getSaferMessageContent(String code);
	
	/**
	 * Counts messages of the account with the tag in the date range.
	 */
	Long count(Long accountId, String tag, Date startDate, Date endDate);
	
	Long countDelivered(Long accountId, String recipient, Date startDate, Date endDate);	
	
	/**
	 * Counts messages of one status for the recipient in the date range.
	 */
	Long countByStatus(Long accountId, String recipient, Date startDate, Date endDate, MessageStatus messageStatus);
	
	/**
	 * Each statistics method returns per-status counts for the account, tag and date range.
	 */
	List<MessageByStatusDto> getRequestStatisticsData(Date startDate, Date endDate, Long accountId, String tag);

	List<MessageByStatusDto> getMessageStatisticsData(Date startDate, Date endDate, Long accountId, String tag);

	List<MessageByStatusDto> getOpenStatisticsData(Date startDate, Date endDate, Long accountId, String tag);
	
	List<MessageByStatusDto> getBounceStatisticsData(Date startDate, Date endDate, Long accountId, String tag);
	
	List<MessageByStatusDto> getComplaintStatisticsData(Date startDate, Date endDate, Long accountId, String tag);
	
	List<MessageByStatusDto> getDroppedStatisticsData(Date startDate, Date endDate, Long accountId, String tag);
	
	List<MessageByStatusDto> getDeliveredStatisticsData(Date startDate, Date endDate, Long accountId, String tag);
	
	/**
	 * Returns length messages starting at offset start, sorted by sortColumn.
	 */
	List<SaferMessage> listPagination(int start, int length, Long accountId, String sortColumn);

	/**
	 * Every filter narrows the page; countPagination must take the same filters so totals agree.
	 */
	List<SaferMessage> listPagination(int start, int length, String status, Date dateStart, Date dateEnd,
			String recipient, String type, String sender, String recipientName, Long accountId, String tag);

	Long countPagination(String status, Date dateStart, Date dateEnd, String recipient, String type, String sender,
			String recipientName, Long accountId, String tag);
	
	/**
	 * Returns codes of messages that bounced in the date range.
	 */
	List<String> getCodeOfBouncedMessagesByDate(Date start, Date end, Long accountId);
	
	List<String> getCodeOfOpenMessagesByDate(Date start, Date end, Long accountId);

	/**
	 * Returns one report page; countMessagesToReport takes the same filters for the total.
	 */
	List<SaferMessage> searchMessagesToReport(Date start, Date end, MessageStatus status, String email, Long accountId, String sortColumn, int page, int pageSize);

	Long countMessagesToReport(Date start, Date end, MessageStatus status, String email, Long accountId, String sortColumn);

	List<String> getRecipients(Date start, Date end, Long accountId);

	/**
	 * Looks a message up by code for the given operation.
	 */
	SaferMessage getByCode(String messageId, String operation);
}
