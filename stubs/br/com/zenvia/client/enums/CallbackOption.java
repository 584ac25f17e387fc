// Stand-in for the Zenvia SMS SDK enum CallbackOption: which status callbacks the gateway sends.
package br.com.zenvia.client.enums;

public enum CallbackOption {
	ALL, FINAL, NONE
}
