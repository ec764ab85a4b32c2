package CALLANOR;

/**
 * CALLANORProto
 *
 * Base class holding the constants of the CALLANOR protocol.
 */

/* Class Implementation */

abstract class CALLANORProto
{

  /* Constants */

  public static final int CALLANOR_SERVER_PORT = 9999;

  public static final int CALLANOR_ALGO_RSA = 10;
  public static final int CALLANOR_ALGO_ECC = 20;

  public static final int CALLANOR_MSG_RCPT = 10;
  public static final int CALLANOR_MSG_CONN = 20;
  public static final int CALLANOR_MSG_RREQ = 30;
  public static final int CALLANOR_MSG_CACK = 40;
  public static final int CALLANOR_MSG_TEAR = 80;
}
