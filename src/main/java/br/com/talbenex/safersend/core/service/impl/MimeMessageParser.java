package br.com.talbenex.safersend.core.service.impl;

import org.springframework.stereotype.Component;

/**
 * Componente injetado no DefaultMailManager.
 */
@Component
public class MimeMessageParser {
}
