package CALLANOR;

/**
 * CALLANORMessage
 *
 * This class manages the message (both incoming and outgoing) object
 *
 */

/* Class Implementation */

class CALLANORMessage extends CALLANORProto {

  protected int mtype; // Message type
  protected String text; // Message text

  CALLANORMessage()
  {
    mtype = 0;
    text = null;
    try {
      jbInit();
    }
    catch(Exception
    ex) {
      ex.printStackTrace();
    }
  }

  CALLANORMessage(int mtype, String text)
  {
    this.mtype = mtype;
    this.text = text;
  }

  /* Getters */

  public int getMessageType()
  {
    return mtype;
  }

  public String getText()
  {
    return text;
  }

  /* Setters */

  public void setMessageType(int mtype)
  {
    this.mtype = mtype;
  }

  public void setText(String text)
  {
    this.text = text;
  }

  private void jbInit()throws
                                Exception {
  }
}
