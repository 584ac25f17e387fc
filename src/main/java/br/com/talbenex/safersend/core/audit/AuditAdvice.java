/*
 * Records audit entries for web controller methods annotated with Audit. Each advice selects
 * controller methods by pointcut, builds an Auditing from the annotation value (for some methods
 * with a member email or message id appended), the logged-in member, the User-Agent header and the
 * client address, and stores it through AuditManager. Most advices run after the controller
 * method; the delete advice runs before it. Every advice requires an authenticated principal that
 * is a Member.
 */
package br.com.talbenex.safersend.core.audit;

import br.com.talbenex.safersend.core.domain.Auditing;
import br.com.talbenex.safersend.core.domain.Member;
import br.com.talbenex.safersend.core.domain.SaferMessage;
import br.com.talbenex.safersend.core.service.AuditManager;
import br.com.talbenex.safersend.core.service.MemberManager;
import br.com.talbenex.safersend.core.service.MessageManager;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.validation.BindingResult;

@Aspect
public class AuditAdvice {

	@Autowired
	private AuditManager auditManager;

	@Autowired
	private MemberManager memberManager;

	@Autowired
	private HttpServletRequest request;

	@Autowired
	private MessageManager messageManager;
	
	public AuditAdvice() {
	}

	/**
	 * messageManager is not set by this constructor and is available only through field injection.
	 */
	public AuditAdvice(HttpServletRequest request, AuditManager auditManager, MemberManager memberManager) {
		this.request = request;
		this.auditManager = auditManager;
		this.memberManager = memberManager;
	}

	/**
	 * Monitors page access from dashboard menu in alls controllers
	 * 
	 * @param auditAnnotation
	 * 
	 */
	@After("execution(* br.com.talbenex.safersend.web.controller.*Controller.go*(..)) && @annotation(auditAnnotation)")
	public void auditingAccessToPages(Audit auditAnnotation) {
		// After advice runs whether the go* method returned normally or threw, so a page access is
		// recorded even when the page fails.
		Auditing auditing = createAuditing(auditAnnotation.value(), request.getHeader("User-Agent"));
		this.auditManager.add(auditing);
	}

	/**
	 * Monitors the access to the member update page
	 * 
	 * @param auditAnnotation
	 * @param id
	 *            member id
	 */
	@After("execution(* br.com.talbenex.safersend.web.controller.MemberController.update(..)) && @annotation(auditAnnotation) && args(id)")
	public void auditingAccessToPageUpdateMember(Audit auditAnnotation, long id) {
		Member member = this.memberManager.get(id);
		Auditing auditing = createAuditing(auditAnnotation.value() + member.getEmail(), this.request.getHeader("User-Agent"));
		this.auditManager.add(auditing);
	}

	/**
	 * Monitors the update and creation of member in system
	 * 
	 * @param auditAnnotation
	 * @param member
	 * @param result
	 * 
	 */
	@After("execution(* br.com.talbenex.safersend.web.controller.MemberController.do*(..)) && @annotation(auditAnnotation) && args(member, result)")
	public void auditingUpdateAndCreateMember(Audit auditAnnotation, Member member, BindingResult result) {
		// args(member, result) matches only do* methods taking exactly a Member and a
		// BindingResult; the entry is written without checking result, so failed validation is
		// audited too.
		Auditing auditing = createAuditing(auditAnnotation.value() + member.getEmail(), this.request.getHeader("User-Agent"));
		this.auditManager.add(auditing);
	}

	/**
	 * Monitors the deletion of members in system
	 * 
	 * @param auditAnnotation
	 * @param id
	 *            member id
	 */
	@Before("execution(* br.com.talbenex.safersend.web.controller.MemberController.delete(..)) && @annotation(auditAnnotation) && args(id)")
	public void auditingDeleteMember(Audit auditAnnotation, long id) {
		// Before advice: the member is loaded before the controller method runs, so its email is
		// read before the delete executes.
		Member member = this.memberManager.get(id);
		Auditing auditing = createAuditing(auditAnnotation.value() + member.getEmail(), this.request.getHeader("User-Agent"));
		this.auditManager.add(auditing);
	}

	/**
	 * Monitors the access to the tracking details of the message
	 * 
	 * @param auditAnnotation
	 * @param id
	 *            message id
	 */
	@After("execution(* br.com.talbenex.safersend.web.controller.SaferMessageController.detail(..)) && @annotation(auditAnnotation) && args(id)")
	public void auditingAccessDetailMessage(Audit auditAnnotation, String id) {
		// The message is loaded by the path id and its own getId value is appended to the action.
		SaferMessage saferMessage = this.messageManager.get(id);
		Auditing auditing = createAuditing(auditAnnotation.value() + saferMessage.getId(), this.request.getHeader("User-Agent"));
		this.auditManager.add(auditing);
	}
	
	/**
	 * Monitors the access to the message search in dashboard
	 * 
	 * @param auditAnnotation
	 */
	@After("execution(* br.com.talbenex.safersend.web.controller.SaferMessageController.list(..)) && @annotation(auditAnnotation)")
	public void auditingAccessSearchMessages(Audit auditAnnotation) {
		Auditing auditing = createAuditing(auditAnnotation.value(), this.request.getHeader("User-Agent"));
		this.auditManager.add(auditing);
	}
	
	private Auditing createAuditing(String action, String userAgent) {
		// Precondition: an authenticated user whose principal is a Member; with no authentication
		// or another principal type, a NullPointerException or ClassCastException propagates out
		// of the advice into the advised call.
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		Member member = (Member) auth.getPrincipal();
		// The timestamp is taken when the advice runs, not when the request arrived.
		return new Auditing(action, new Date(), userAgent, member.getName(), member.getEmail(), this.request.getRemoteAddr());
	}
}
