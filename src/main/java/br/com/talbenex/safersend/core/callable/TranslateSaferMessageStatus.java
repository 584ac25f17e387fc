/*
 * SuperCSV cell processor that maps a MessageStatus cell to a Portuguese display label and passes
 * that label to the next processor in the chain; statuses without their own case pass their enum
 * constant name instead.
 */
package br.com.talbenex.safersend.core.callable;

import br.com.talbenex.safersend.core.type.MessageStatus;

import org.supercsv.cellprocessor.CellProcessorAdaptor;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.util.CsvContext;

class TranslateSaferMessageStatus extends CellProcessorAdaptor {

	/**
	 * Without a next processor, CellProcessorAdaptor returns the label unchanged as the final cell
	 * value.
	 */
	public TranslateSaferMessageStatus() {
		super();
	}

	public TranslateSaferMessageStatus(final CellProcessor next) {
		super(next);
	}

	@Override
	public Object execute(final Object value, final CsvContext context) {

		// A null cell raises a SuperCsvCellProcessorException here, and a value that is not a
		// MessageStatus fails at the cast below.
		validateInputNotNull(value, context);
		MessageStatus status = (MessageStatus) value;

		switch (status) {
		case BOUNCE:
			return next.execute("Devolvido (Bounce)", context);
		case COMPLAINT:
			return next.execute("Devolvido (Complaint)", context);
		case DELIVERED:
			return next.execute("Entregue", context);
		case OPEN:
			return next.execute("Aberto", context);
		case REQUEST:
			return next.execute("Enviado", context);
		case DROPPED:
			return next.execute("Rejeitado", context);
		default:
			// Statuses not listed above are written as their constant name.
			return next.execute(status.name(), context);
		}

	}
}
