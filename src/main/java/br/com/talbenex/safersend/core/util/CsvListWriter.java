/*
 * Writes a CSV file with Super CSV. The header row goes out as soon as the writer is built, and
 * each bean passed later becomes one row.
 */
package br.com.talbenex.safersend.core.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import lombok.Data;

import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvBeanWriter;
import org.supercsv.prefs.CsvPreference;

@Data
public class CsvListWriter extends CsvBeanWriter {

	private CellProcessor[] processors;
	
	private String[] header;
	
	public CsvListWriter(File file , String[] header ,CellProcessor[] processors ) throws IOException {
		super(new BufferedWriter(new FileWriter(file)), CsvPreference.STANDARD_PREFERENCE);
		
		this.header = header;
		this.processors = processors;
		
		writeHeader(header);
		
    }

	public void writeList(List beanList) throws IOException {
		for ( final Object bean : beanList ) {
			// The header also serves as the name mapping, so each entry must name a readable bean
			// property and line up with one processor.
			write(bean, header, processors);
		}

	}
	
}
