/*
 * Maps a company account and its address to a database row through JPA and Hibernate, and owns its
 * members, service members, configs, messages and customers as one-to-many sets. Deleting an
 * account never removes the row: the @SQLDelete statement sets enable to false, and the @Where
 * clause makes Hibernate skip such rows when loading, so a disabled account disappears from
 * queries and collections. Bean Validation annotations check the text fields. The add and remove
 * helpers create a set on first use and return this, so calls can be chained. Equality and hashing
 * rest only on the generated id.
 */
package br.com.talbenex.safersend.core.domain;

import br.com.talbenex.safersend.core.type.AccountStatus;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.QueryHint;
import javax.validation.constraints.Pattern;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.SQLDelete;
import org.hibernate.annotations.Where;
import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.NotEmpty;

@Entity
@Where( clause = "enable = 'true'")
@DynamicUpdate
@SQLDelete( sql = "update Account set enable = 'false' where id = ?")
@NamedQueries({
	@NamedQuery(name = "findAccountById", 
			query = "select a from Account a where a.id = :id",
			hints = {@QueryHint(name = "org.hibernate.cacheable", value = "true")})	
})
@Cache(
		usage = CacheConcurrencyStrategy.TRANSACTIONAL,
		region = "Account")
public class Account implements Serializable {

	private static final long serialVersionUID = -7713953644460432128L;
	
	// IDENTITY lets the database assign the key on insert, and until then the primitive id stays
	// 0, which equals and hashCode rely on.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;
	
	// Every text field takes letters, digits, whitespace and the listed accented ranges; the post
	// code also takes a hyphen and the street a period, comma and ordinal signs. Other punctuation
	// fails validation; an empty value matches the pattern.
	@NotEmpty(message = "O campo cidade deve ser preenchido.")
	@Length(max = 60, message = "Tamanho do campo cidade excedido.")
	@Pattern(regexp = "^[a-zA-Zã-ũÃ-Ũá-úÁ-Úâ-ûÂ-Û0-9\\s]*$", message = "Valor inválido para o cidade.")
	private String city;
	
	// Complement has no @NotEmpty, so it may be null or empty, and only its length and characters
	// are checked.
	@Length(max = 60, message = "Tamanho do campo nome excedido.")
	
	@Pattern(regexp = "^[a-zA-Zã-ũÃ-Ũá-úÁ-Úâ-ûÂ-Û0-9\\s]*$", message = "Valor inválido para o complemento.")
	private String complement;
	
	
	@NotEmpty(message = "O campo nome da empresa deve ser preenchido.")
	@Length(max = 60, message = "Tamanho do campo nome da empresa excedido.")
	
	@Pattern(regexp = "^[a-zA-Zã-ũÃ-Ũá-úÁ-Úâ-ûÂ-Û0-9\\s]*$", message = "Valor inválido para o nome da empresa.")
	private String corporateName;
	
	// Soft-delete flag read by the @Where and @SQLDelete clauses. Both constructors set it to
	// TRUE, and a row loaded from the database replaces that with its stored value.
	private Boolean enable;
	
	private Long number;

	
	// A post code may be written with a hyphen (01310-100), up to 9 characters.
	@NotEmpty(message = "O campo CEP deve ser preenchido.")
	@Length(max = 9, message = "Tamanho do campo CEP excedido.")
	
	@Pattern(regexp = "^[a-zA-Zã-ũÃ-Ũá-úÁ-Úâ-ûÂ-Û0-9\\s\\-]*$", message = "Valor inválido para o CEP.")

	private String postCode;
	
	
	@NotEmpty(message = "O campo estado deve ser preenchido.")
	@Length(max = 60, message = "Tamanho do campo estado excedido.")
	
	@Pattern(regexp = "^[a-zA-Zã-ũÃ-Ũá-úÁ-Úâ-ûÂ-Û0-9\\s]*$", message = "Valor inválido para o estado.")
	
	private String state;
	
	
	@NotEmpty(message = "O campo endereço deve ser preenchido.")
	@Length(max = 60, message = "Tamanho do campo endereço excedido.")
	
	@Pattern(regexp = "^[a-zA-Zã-ũÃ-Ũá-úÁ-Úâ-ûÂ-Û0-9\\s.,ºª]*$", message = "Valor inválido para o endereço.")
	
	private String street;

	// Eager, cascading every operation and removing orphans, so taking a Member out of this set
	// deletes its row on flush. The link column is owned by each Member's account field through
	// mappedBy, so that side decides what is written.
	@OneToMany(fetch = FetchType.EAGER, mappedBy = "account", orphanRemoval = true, cascade = CascadeType.ALL )
	private Set<Member> members;
	
	@OneToMany(fetch = FetchType.EAGER, mappedBy = "account", orphanRemoval = true, cascade = CascadeType.ALL )
	private Set<ServiceMember> serviceMembers;
	
	// Lazy, with no REMOVE cascade and no orphan removal, so removing a message from this set
	// leaves its row in place. Reading it outside an open session can raise a lazy-loading
	// exception.
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "account", cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
	private Set<SaferMessage> saferMessages;
	
	
	// Persist, merge and refresh cascade to configs, but removal does not, and configs dropped
	// from the set keep their rows.
	@OneToMany(fetch = FetchType.EAGER, mappedBy = "account", cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
	private Set<Config> configs;
	
	
	// With no mappedBy, Account owns this link: Hibernate writes account_id in the customer table
	// from this set, and orphan removal deletes a customer dropped from it.
	@OneToMany(fetch = FetchType.LAZY, orphanRemoval = true, cascade = CascadeType.ALL)
	@JoinColumn(name = "account_id")
	private Set<Customer> customers;
	
	
	// With no EnumType given, the status is stored as its ordinal, so reordering the AccountStatus
	// constants changes the meaning of stored rows.
	@Enumerated
	private AccountStatus status;
	
	// JPA uses this constructor when loading, and new accounts start enabled.
	public Account() {
		this.enable = Boolean.TRUE;
	}

	
	
	// Sets the name, address and status and enables the account, leaving complement and every
	// collection null.
	public Account(String corporateName, String postCode, String street, Long number, String city, String state, String contactEmail, AccountStatus status) {
		this.corporateName = corporateName;
		this.postCode = postCode;
		this.street = street;
		this.number = number;
		this.city = city;
		this.state = state;
		this.status = status;
		this.enable = Boolean.TRUE;
		
	}



	public long getId() {
		return id;
	}



	public void setId(long id) {
		this.id = id;
	}



	public String getCity() {
		return city;
	}



	public void setCity(String city) {
		this.city = city;
	}



	public String getState() {
		return state;
	}



	public void setState(String state) {
		this.state = state;
	}


	
	
	public Boolean getEnable() {
		return enable;
	}
	
	// Adds every element to a LinkedHashSet created on first use, which keeps insertion order and
	// skips elements already present by Member.equals. A null collection throws
	// NullPointerException from addAll.
	public Account addMember(Collection<? extends Member> members) {
		if (this.members == null) {
			this.members = new LinkedHashSet<Member>();
		}
		
		this.members.addAll(members);

		return this;
	}
	
	public Account addMember(Member member) {
		if (this.members == null) {
			this.members = new LinkedHashSet<Member>();
		}
		
		this.members.add(member);

		return this;
	}
	
	// Does nothing while no set exists. With a mapped set, orphan removal deletes the removed
	// member on flush.
	public Account removeMember(Member member) {
		if(members != null) {
			this.members.remove(member);
		}
		
		return this;
	}



	public void setMembers(Set<Member> members) {
		this.members = members;
	}



	public Set<Member> getMembers() {
		return members;
	}
	
	
	
	
	
	
	public Account addServiceMember(ServiceMember serviceMember) {
		if (this.serviceMembers == null) {
			this.serviceMembers = new LinkedHashSet<ServiceMember>();
		}
		
		this.serviceMembers.add(serviceMember);

		return this;
	}
	
	
	public Account removeServiceMember(ServiceMember serviceMember) {
		if(serviceMembers != null) {
			this.serviceMembers.remove(serviceMember);
		}
		
		return this;
	}
	
	
	public Set<ServiceMember> getServiceMembers() {
		return serviceMembers;
	}
	
	public void setServiceMembers(Set<ServiceMember> serviceMembers) {
		this.serviceMembers = serviceMembers;
	}



	public String getPostCode() {
		return postCode;
	}



	public void setPostCode(String postCode) {
		this.postCode = postCode;
	}



	public String getStreet() {
		return street;
	}



	public void setStreet(String street) {
		this.street = street;
	}



	public Long getNumber() {
		return number;
	}



	public void setNumber(Long number) {
		this.number = number;
	}



	public String getComplement() {
		return complement;
	}



	public void setComplement(String complement) {
		this.complement = complement;
	}



	public void setEnable(Boolean enable) {
		this.enable = enable;
	}



	public String getCorporateName() {
		return corporateName;
	}



	public void setCorporateName(String corporateName) {
		this.corporateName = corporateName;
	}





	public AccountStatus getStatus() {
		return status;
	}



	public void setStatus(AccountStatus status) {
		this.status = status;
	}



	public Set<SaferMessage> getSaferMessages() {
		return saferMessages;
	}



	public void setSaferMessages(Set<SaferMessage> saferMessages) {
		this.saferMessages = saferMessages;
	}



	// Unlike the other collection getters, this one never returns null: on the first call it
	// stores and returns an empty HashSet. Changes to the returned set change the mapped
	// collection.
	public Set<Customer> getCustomers() {
		if(this.customers == null) {
			this.customers = new HashSet<Customer>();
		}
		
		return customers;
	}
	
	public void setCustomers(Set<Customer> customers) {
		this.customers = customers;
	}

	
	
	public Account addCustomer(Customer customer) {
		if(this.customers == null) {
			this.customers = new LinkedHashSet<Customer>();
			
		}
		
		this.customers.add(customer);
		
		return this;
	}
	
	public Account removeCustomer(Customer customer) {
		if(this.customers != null) {
			this.customers.remove(customer);
			
		}
		
		return this;
	}
	
	

	// Hashes only the id as 31 + Long.hashCode(id), so id 5 gives 36 and every unsaved account
	// gives 31. Because the id changes on insert, an account put in a HashSet before saving is not
	// found there afterwards.
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Long.valueOf(this.id).hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true; // A mesma instancia é obviamente a mesma!
		if (obj == null)
			return false; // objeto não pode ser nulo
		if (getClass() != obj.getClass())
			return false; // os dois objetos precisam ser da mesma classe
		Account other = (Account) obj; // Casting para comparar os dados
		// Two unsaved accounts, both with id 0, count as equal, so a set keeps only one of them.
		// An unsaved account never matches a saved one.
		if (this.id == 0) { // Se o id do objeto é invalido

			if (other.id != 0) // E o id do outro objeto é válido
				return false; // Eles são diferentes
		} else if (this.id != other.id)
			return false;

		return true; // Se nada acima ocorreu, então este objeto é igual ao outro
	}

	@Override
	public String toString() {
		// Lists only the name and address fields, leaving out the id and every collection, so
		// printing triggers no lazy loading.
		return new ToStringBuilder(this).append("corporateName", corporateName).append("postCode", postCode).append("street", street).append("number", number).append("city", city).append("state", state).toString();
	}

	
	
	
}
