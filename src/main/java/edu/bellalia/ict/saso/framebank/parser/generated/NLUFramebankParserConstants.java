/*
 * Token kind numbers and lexical state numbers for the NLU Framebank parser, with tokenImage
 * holding a printable image for each kind at the index equal to its number.
 */
package edu.bellalia.ict.saso.framebank.parser.generated;

public interface NLUFramebankParserConstants {

  int EOF = 0;
  int _EOL = 1;
  int _ID_FIRST_CHAR = 2;
  int _ID_CHAR = 3;
  int _ID = 4;
  int _NLT = 5;
  int _DATA = 6;
  /**
   * Kinds 7 to 10 are unnamed literals, namely a space, tab, newline and carriage return.
   */
  int COMMENT = 11;
  int FRAME_HEAD = 12;
  int SLOT_HEAD = 13;
  int WS = 14;
  int EOL = 15;
  int WORD = 16;
  int LT = 17;
  int GT = 18;
  int SLASH = 19;
  /**
   * Kinds 20 and 21, a colon and a plus, have no named constant either.
   */
  int SNTN_WS = 22;
  int END_SLOT_NAME = 23;
  int DOT = 24;
  int SLOT_FST = 25;

  /**
   * State numbers are independent of the kind numbers, so the two sets overlap.
   */
  int IN_SLOT = 0;
  int IN_SLOT_VALUE = 1;
  int IN_SENTENCE = 2;
  int DEFAULT = 3;

  String[] tokenImage = {
    "<EOF>",
    "<_EOL>",
    "<_ID_FIRST_CHAR>",
    "<_ID_CHAR>",
    "<_ID>",
    "<_NLT>",
    "<_DATA>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "<COMMENT>",
    "<FRAME_HEAD>",
    "<SLOT_HEAD>",
    "<WS>",
    "<EOL>",
    "<WORD>",
    "\"<\"",
    "\">\"",
    "\"/\"",
    "\":\"",
    "\"+\"",
    "<SNTN_WS>",
    "<END_SLOT_NAME>",
    "\".\"",
    "<SLOT_FST>",
  };

}
