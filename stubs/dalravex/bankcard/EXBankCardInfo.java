package dalravex.bankcard;

/**
 * Stand-in for the OCR engine's bank-card result (outside code that no registry serves).
 */
public class EXBankCardInfo {
	public String strNumbers;
}
