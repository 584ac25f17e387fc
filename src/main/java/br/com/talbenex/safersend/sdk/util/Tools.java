package br.com.talbenex.safersend.sdk.util;

import java.util.Date;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * Static helpers that convert integers and byte arrays to and from hex, print request parameters
 * to standard output, and count days between two dates.
 */
public class Tools {
	
	public static String toHex( final int iNum, final int iDigits ) {
        final StringBuffer sb = new StringBuffer( Integer.toHexString( iNum) );
        // Pads with leading zeros up to iDigits but never truncates, so a negative iNum yields
        // eight digits: toHex(-1, 2) is "ffffffff".
        for( int i = sb.length(); i<iDigits; i++ ) sb.insert( 0, '0' );
        return sb.toString();
    }
	
	public static String toHexLine( final byte[] v ) {
		System.out.println("toHexLine v = " + (v == null ? "null" : new String(v)));
		
        if( v==null ) return "null";
        
        final StringBuffer sb = new StringBuffer( v.length*2 );
        // Masking with 0xFF maps signed bytes to 0..255, so byte -1 becomes "ff" and byte 10
        // becomes "0a".
        for( int i=0; i<v.length; i++ ) sb.append( toHex( v[i]&0xFF, 2 ) );
        return sb.toString();
    }
	
	public static byte[] fromHexLine( final String line ) throws NumberFormatException {
        if( line==null ) return null;
        
        else if( line.length()==0 ) return new byte[0];
        
        // With an odd length, the first digit alone becomes byte 0, so "abc" gives {0x0a, 0xbc}; p
        // then tracks the output slot while i steps through the pairs.
        final int outLen = (line.length()>>1) + (line.length()&0x01);
        final byte[] res = new byte[outLen];
        
        int p = 0;
        if ( (line.length()&0x01)==0x01 ) {
            res[0] = (byte)Integer.parseInt( line.substring(0,1), 16 );
            p = 1;
        }
        
        String d = "";
        
        for( int i=p; i<line.length(); i+=2 ) {
            d = line.substring( i, i+2 );
                        
            final int v = Integer.parseInt(d, 16);
            
            res[p] = (byte)v;
            p++;
        }
        
        return res;
    }
	
	public static void listParameters( HttpServletRequest req ) {
		Enumeration en = req.getParameterNames();
		while( en.hasMoreElements() ) {
			String param = (String)en.nextElement();
			System.out.println(param + " = " + req.getParameter(param));
		}
	}
	
	public static int differenceInDays(final Date d1, final Date d2) {
		final long milis = d2.getTime() - d1.getTime();
		
		//calcula a diferença em milisegundos
		//calcula a diferença em dias
		return (int) Math.round(milis / (24*60*60*1000.0));
	}
}
