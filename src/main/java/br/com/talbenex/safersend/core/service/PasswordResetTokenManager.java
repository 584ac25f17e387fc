/*
 * Contract for password reset tokens: look one up by its token string, store one, or delete the
 * tokens by member id.
 */
package br.com.talbenex.safersend.core.service;

import br.com.talbenex.safersend.core.domain.PasswordResetToken;

public interface PasswordResetTokenManager {

	public PasswordResetToken get(final String token);

	public void add(final PasswordResetToken passwordResetToken);
	
	public void delete(long memberId);

}
