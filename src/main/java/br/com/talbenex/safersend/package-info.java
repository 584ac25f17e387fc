/**
 * Registers, for entities in this package, a Hibernate type named encryptedString that stores
 * strings through the Jasypt encryptor registered as STRING_ENCRYPTOR.
 */
@TypeDefs(@TypeDef(name = "encryptedString", typeClass = EncryptedStringType.class, parameters = @Parameter(name = "encryptorRegisteredName", value = "STRING_ENCRYPTOR")))
package br.com.talbenex.safersend;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.TypeDef;
import org.hibernate.annotations.TypeDefs;
import org.jasypt.hibernate4.type.EncryptedStringType;
