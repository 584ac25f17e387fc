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
	 * Records an opening of the message with the traceability code, seen with the user agent from the remote address.
	 */
	void addOpeningTracking(String traceabilityCode, String userAgent, String remoteAddress) throws Exception;

	/**
	 * Like the other overload, but returns the stamp image of the first opening, whose time stamp covers requestHeader.
	 */
	byte[] addOpeningTracking(String traceabilityCode, String userAgent, String remoteAddress, Map<String, String> requestHeader);

	SaferMessage get(String messageId);

	SaferMessageContent getSaferMessageContent(String saferMessageId);
	
	/**
	 * Counts messages of the account with the customer code in the date range.
	 */
	Long count(Long accountId, String customerCode, Date startDate, Date endDate);
	
	Long countDelivered(Long accountId, String customerCode, Date startDate, Date endDate);	
	
	/**
	 * Counts messages of one status for the customer code in the date range.
	 */
	Long countByStatus(Long accountId, String customerCode, Date startDate, Date endDate, MessageStatus messageStatus);
	
	/**
	 * Each statistics method returns per-status counts for the account, customer code and date range.
	 */
	List<MessageByStatusDto> getRequestStatisticsData(Date startDate, Date endDate, Long accountId, String customerCode);

	List<MessageByStatusDto> getMessageStatisticsData(Date startDate, Date endDate, Long accountId, String customerCode);

	List<MessageByStatusDto> getOpenStatisticsData(Date startDate, Date endDate, Long accountId, String customerCode);
	
	List<MessageByStatusDto> getBounceStatisticsData(Date startDate, Date endDate, Long accountId, String customerCode);
	
	List<MessageByStatusDto> getComplaintStatisticsData(Date startDate, Date endDate, Long accountId, String customerCode);
	
	List<MessageByStatusDto> getDroppedStatisticsData(Date startDate, Date endDate, Long accountId, String customerCode);
	
	List<MessageByStatusDto> getDeliveredStatisticsData(Date startDate, Date endDate, Long accountId, String customerCode);
	
	/**
	 * Returns pageSize messages starting at offset currPosition, newest first, for the customer code.
	 */
	List<SaferMessage> listPagination(int currPosition, int pageSize, Long accountId, String customerCode);

	/**
	 * Every filter narrows the page; countPagination must take the same filters so totals agree.
	 */
	List<SaferMessage> listPagination(int currPosition, int pageSize, String recipientToSearch, Date from, Date to,
			String statusToSearch, String codeCustomerToSearch, String shipmentToSearch, String messageIndexToSearch, Long accountId, String customerCode);

	Long countPagination(String recipientToSearch, Date from, Date to, String statusToSearch, String codeCustomerToSearch, String shipmentToSearch,
			String messageIndexToSearch, Long accountId, String customerCode);
	
	/**
	 * Returns codes of messages that bounced in the date range.
	 */
	List<String> getCodeOfBouncedMessagesByDate(Date start, Date end, Long accountId);
	
	List<String> getCodeOfOpenMessagesByDate(Date start, Date end, Long accountId);

	/**
	 * Returns one report page; countMessagesToReport takes the same filters for the total.
	 */
	List<SaferMessage> searchMessagesToReport(Date start, Date end, MessageStatus status, String product, Long accountId, String customerCode, int currPosition, int pageSize);

	Long countMessagesToReport(Date start, Date end, MessageStatus status, String product, Long accountId, String customerCode);

	List<String> getRecipients(Date start, Date end, Long accountId);

	/**
	 * Looks a message up by code for the given operation.
	 */
	SaferMessage getByCode(String messageId, String operation);
}
