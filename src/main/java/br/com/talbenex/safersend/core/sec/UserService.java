/*
 * Serves Spring Security's user lookup from the member store. It fetches the Member by login and
 * returns it directly as the UserDetails, which compiles only because Member is a UserDetails.
 */
package br.com.talbenex.safersend.core.sec;

import br.com.talbenex.safersend.core.domain.Member;
import br.com.talbenex.safersend.core.service.MemberManager;

import javax.persistence.EntityNotFoundException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Component;

/**
 * 
 *         Implements of UserService
 */
@Component("userService")
public class UserService implements UserDetailsService {

	@Autowired
	private MemberManager memberManager;

	@Override
	public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
		Member member = null;

		// An EntityNotFoundException becomes a message naming the username, and any other
		// exception is wrapped with its cause; a null returned without an exception is passed back
		// as null.
		try {			
			member = this.memberManager.get(username);
		} catch (EntityNotFoundException e) {
			throw new UsernameNotFoundException(String.format("No user found for username %s!", username));
		} catch (Exception e) {
			throw new UsernameNotFoundException(e.getMessage(), e);
		}
		return member;
	}
}
