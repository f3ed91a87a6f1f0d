/*
 * Defines the integer codes for the editor-variable parser's token kinds and lexical states, plus
 * a readable image for each token kind, so a token kind can be turned into text by indexing
 * tokenImage with it.
 */
package ro.dalvetec.util.editorvars.parser;

public interface EditorVariablesParserConstants {

  /**
   * Token kind codes run from 0 to 31 without gaps, and each is also the index of its text in
   * tokenImage, so adding or reordering a kind means changing both.
   */
  int EOF = 0;
  int PLAIN_TEXT = 1;
  int EDITOR_VAR_START = 2;
  int ANSWER_VAR_PREFIX = 3;
  int DATE_VAR_PREFIX = 4;
  int XPATH_EVAL_VAR_PREFIX = 5;
  int ASK_VAR_PREFIX = 6;
  int FUNCTION_SUFFIX = 7;
  int NAME = 8;
  int PARAMS_START = 9;
  int EDITOR_VAR_END = 10;
  int UNEXPECTED_VAR_CHAR = 11;
  int PARAMS_END = 12;
  int ANSWER_PARAM_VALUE = 13;
  int PARAM_VALUE = 14;
  int PARAM_SEP = 15;
  int DATE_FORMAT = 16;
  int S = 17;
  int PARANTHESYS_START = 18;
  int PARANTHESYS_END = 19;
  int COLON = 20;
  int SEMICOLON = 21;
  int ASK_MESS_START = 22;
  int S_TYPE = 23;
  int C_TYPE = 24;
  int _PARAM_VALUE = 25;
  int ANSWER_ID = 26;
  int UNKNOWN_TYPE_CHAR = 27;
  int UNEXPECTED_CHAR = 28;
  int MESSAGE_CHARS = 29;
  int ASK_MESS_END = 30;
  int XPATH_FUNCTION_PART = 31;

  /**
   * Lexical state codes are a separate number space whose values overlap token kinds, so DEFAULT
   * and EOF are both 0.
   */
  int DEFAULT = 0;
  int XPATH_EVAL_PARAMS = 1;
  int PARAMETERS = 2;
  int ASK_MESSAGE = 3;
  int ASK_PARAMS = 4;
  int DATE_PARAMETERS = 5;
  int EDITOR_VAR = 6;

  /**
   * Entry i describes token kind i, so FUNCTION_SUFFIX = 7 maps to ")}". Quoted entries are
   * literal text and angle-bracketed ones are named patterns. PARAMS_START and PARANTHESYS_START
   * share "(", so the image alone does not identify the kind.
   */
  String[] tokenImage = {
    "<EOF>",
    "<PLAIN_TEXT>",
    "\"${\"",
    "\"${answer\"",
    "\"${date(\"",
    "\"${xpath_eval(\"",
    "\"${ask(\"",
    "\")}\"",
    "<NAME>",
    "\"(\"",
    "\"}\"",
    "<UNEXPECTED_VAR_CHAR>",
    "\")\"",
    "<ANSWER_PARAM_VALUE>",
    "<PARAM_VALUE>",
    "<PARAM_SEP>",
    "<DATE_FORMAT>",
    "<S>",
    "\"(\"",
    "\")\"",
    "\":\"",
    "\";\"",
    "\"\\'\"",
    "<S_TYPE>",
    "<C_TYPE>",
    "<_PARAM_VALUE>",
    "<ANSWER_ID>",
    "<UNKNOWN_TYPE_CHAR>",
    "<UNEXPECTED_CHAR>",
    "<MESSAGE_CHARS>",
    "\"\\'\"",
    "<XPATH_FUNCTION_PART>",
  };

}
