package billing;

/**
 * Stand-in for the phone operator's SMS billing service, which cannot be had here. It sends no
 * message and charges nothing: every request answers unpaid, unless a test's own call to setPaid
 * says otherwise.
 */
public final class SmsBilling
{
  private static boolean paid = false;
  
  private SmsBilling() {}
  
  /**
   * Asks for a payment by SMS and tells whether it went through.
   */
  public static boolean request(int price)
  {
    return paid;
  }
  
  /** For tests only. */
  public static void setPaid(boolean value)
  {
    paid = value;
  }
}
