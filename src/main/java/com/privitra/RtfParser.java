package com.privitra;

import com.privitra.tools.Html;

import java.awt.Color;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public abstract class RtfParser {
	private int position = 0;
	private String text = "";
	String destination = "";
	private int depth;
	int listLevel=0;
	private String foreground = "";
	private String background = "";
	private String fontName = "";
	ColorTableParser colorTable;
	FontTable fontTable;
	StyleTable styleTable;
	boolean italic = false;
	boolean underline = false;
	boolean strike = false;	
	boolean subscript= false;
	boolean superscript = false;
	boolean listText = false;
	boolean borderPending = false;
	private boolean pictPending = false;
	int borderWidth = 0;;
	String alignment = "";
	CharFormat charFormat = new CharFormat();		
	/** The character formatting of each open group's enclosing text, given back at the group's end. */
	private final ArrayDeque<Object[]> groupFormats = new ArrayDeque<Object[]>();
	public String baseUrl;
	public File file;
  List<Paragraph> paragraphs = new ArrayList<Paragraph>();
  Paragraph paragraph = new Paragraph();

	/**
	 * Character-driven state machine. States: 0 plain text, 1 after a backslash, 2 control word
	 * letters, 3 numeric parameter, 4 after \', 5 second hex digit; the binary data of \bin is
	 * skipped. Position is kept across calls and is also moved by onText, so a parser instance
	 * handles one input.
	 */
	public void parseRtf(String rtf) {
		if (rtf == null) {
			return;
		}
		// handle null or empty string
		if ("".equals(rtf)) {
			return;
		}
		text = rtf;
    int state = 0; // START
    String word = "";
    StringBuilder string = new StringBuilder();
    boolean waitHex = false;
    // Depth is counted but nothing here reads it.
    depth = 0;
    
    // parse through each character
    while (position < rtf.length()) {
    	char  c = rtf.charAt(position);
    	
    	switch (state) {

          // select action depending on the character
	        case 0: // START
	          switch (c) {
	            case '\n':
	            case '\r':
	              break;
	            case '{':
	              // output any text we have built up
	              if (string.length() > 0) {
	                onText(string.toString(), true,waitHex);
	                waitHex = false;
	                string = new StringBuilder();
	              }
	              // the enclosing formatting is kept for the group's end; onGroupStart gives the group its own
	              groupFormats.push(new Object[] { charFormat, italic, underline, strike, subscript, superscript, listText });
	              onGroupStart();
	              depth++;
	              break;
	    
	            case '}':
	              // output any text we have built up
	              if (string.length() > 0) {
	                onText(string.toString(), true,waitHex);
	                waitHex = false;
	                string = new StringBuilder();
	              }
	              if (!groupFormats.isEmpty()) {
	                Object[] f = groupFormats.pop();
	                charFormat = (CharFormat) f[0];
	                italic = (Boolean) f[1]; underline = (Boolean) f[2]; strike = (Boolean) f[3];
	                subscript = (Boolean) f[4]; superscript = (Boolean) f[5]; listText = (Boolean) f[6];
	              }
	              depth--;
	              break;
	    
	            case '\\':
	              // a backslash not followed by another one starts a control word
	              if (position + 1 < rtf.length() && rtf.charAt(position + 1) != '\\') {
	                // output any text we have built up
	                if (string.length() > 0 && waitHex==false) {
	                  onText(string.toString(), true , waitHex);
	                  string = new StringBuilder();
	                }
	                state = 1; // READING_CONTROL_WORD
	                break;
	              }
	              // otherwise it is handled as text below
	            default:
                // A plain character ends a hex sequence. The hex text is sent for decoding first,
                // and the character starts the new buffer below.
                if (waitHex==true) {
	                  onText(string.toString(), true, waitHex);
	                  string = new StringBuilder();
	                  waitHex = false;
	                }
                // Both backslashes are kept and the index skips the second one. onText later turns
                // "\\\\" back into a single backslash.
                if (c=='\\' && position+1 < rtf.length() && rtf.charAt(position+1)=='\\') {
                  string.append(c);
	            	    string.append('\\');
			              	position++;
	                } else {
	            	      string.append(c);
	                }
	              }
	            break;
	    
	        case 1: // READING_CONTROL_WORD
	          // in control word and detect special char
	          if (c == '\'') {
	            state = 4; // READING_ENCODED_CHAR
	            if (waitHex == false) {
	              string = new StringBuilder();
	            }
	          } else {            
	            if (waitHex==true) {
                onText(string.toString().trim(), true, waitHex);
                string = new StringBuilder();
                waitHex = false;
              }
	            if (Character.isLetter(c)) { 
	              state = 2; // READING_RTF_WORD
	              string.append(c);
	            } else {
	              // Reached after an escaped backslash. The backslash starts the word text.
	              if (c == '\\' && rtf.charAt(position - 1) == '\\') {
	                string.append(c);
	                state = 2;
	              } else {
	                state = 0; // START
	                word = null;
	              }
	            }
	          }
	          break;

	        case 2: // READING_RTF_WORD
	          if (Character.isLetter(c)) {
	            string.append(c);
	          } else {
	            word = string.toString().trim();
	            string = new StringBuilder();
	            // A digit or '-' right after the letters starts a parameter, as in \fs24 or
	            // \li-360.
	            if (Character.isDigit(c) || c=='-') {
	              state = 3; // READING_PARAM
	              string.append(c);
	            } else {
	              onWord(word);
	              word = null;
	              state = 0; // START
	              if (!Character.isWhitespace(c)) {
	                // A delimiter that is not whitespace is pushed back so the START state handles
	                // it. A single space is consumed as part of the control word.
	                position--;
	              }
	            }
	          }
	          break;
	
	        case 3: // READING_PARAM
	          if (Character.isDigit(c)) {
	            string.append(c);
	          } else {
	            // \bin is followed by as many bytes of binary data as its parameter says: they are
	            // skipped. A delimiter other than a space is the first of them.
	            if (word.equals("bin")) {
	              position += Integer.parseInt(string.toString().trim()) - (Character.isWhitespace(c) ? 0 : 1);
	              word = null;
	              string = new StringBuilder();
	              state = 0; // START
	            } else {
	              // A parameter made only of '-' would make parseInt throw NumberFormatException.
	              onValue(word, Integer.parseInt(string.toString().trim()));
	              word = null;
	              string = new StringBuilder();
	              state = 0; // START
	              if (!Character.isWhitespace(c)) {
	                position--;
	              }
	            }
	          }
	          break;
	    
	        case 4: // READING_ENCODED_CHAR
	          // Example: \'b0\'a1 builds "b0 a1 ". Each byte is two hex digits followed by a
	          // space, the form decodeHex splits on.
	          if (Character.digit(c, 16) != -1) {
	            if (waitHex == false) {
	              string = new StringBuilder();
	              waitHex = true;
	            }
	              string.append(c); 
	              state = 5; //Read_ENCODED_SPACE
	          } else {
	            state = 0;
	          }
	          break;
	        // Ends the encoded character. A non-hex second character is dropped.
	        case 5:
	          state = 0;
	          if (Character.digit(c, 16) != -1) {
	            string.append(c);
	            string.append(" ");
	          }
	          break;
	      }
	      position++;
	    }
	    // Text left at end of input goes to onText, a control word left there to onWord.
	    if (string.length() > 0) {
	      if (state == 0) onText(string.toString(), true, waitHex); else onWord(string.toString().trim());
	    }
	  }
	

	/**
	 * Decodes space-separated hex bytes as GBK, for example "c4 e3" gives one character. Input
	 * with any non-hex, non-space character is returned unchanged. A run longer than 2 with no
	 * inner space is also returned unchanged.
	 */
	public static String decodeHex(String input) {
	  if (input == null || input.equals("")) return "";
	  String result = input;
	  for (int i = 0;i<input.length();i++) {
	    if (input.charAt(i)!=' ' && Character.digit(input.charAt(i), 16)==-1) {
	      return input;
	    }
	  }
	  if (input.length()>2 && input.trim().indexOf(" ")==-1) return input;
	  String[] hex = input.split(" ");
	  byte[] arr=new byte[hex.length];
	  for(int i=0; i<hex.length; i++){
	    arr[i]=(byte) Integer.parseInt(hex[i], 16);
	  }
	  try {
	    result = new String(arr, "gbk");
	  } catch (UnsupportedEncodingException e) {
	    e.printStackTrace();
	  }
	  return result;
	}
	
	public void onGroupStart() {}
	
	 
	public abstract void onWord(String word);
	
	/**
	 * Six lowercase hex digits with no '#'. For example, RGB 255,8,0 gives "ff0800". Padding
	 * assumes components from 0 to 255.
	 */
	public static String toHex(Color color) {
		String result = "";
		String hex = Integer.toHexString(color.getRed());
		if (hex.length() != 2) {
			hex = "0" + hex;
		}
		result += hex;
		hex = Integer.toHexString(color.getGreen());
		if (hex.length() != 2) {
			hex = "0" + hex;
		}
		result += hex;
		hex = Integer.toHexString(color.getBlue());
		if (hex.length() != 2) {
			hex = "0" + hex;
		}
		result += hex;
		return result;
	}
	
	public void onText(String content, boolean literal, boolean decodeAnsi) {
		// Picture data is found by marker, not by the state machine. Position jumps past
		// "\\perpictdataend", which is 15 characters, so the data is not parsed as text. The picw,
		// pich and scale values are read, but their results are not used.
		if (content.equals("perpictdatastart") && literal==false) {
			String output = "";
			TextRun run;
			boolean wmf=false;
			int indexStart = position;
			int indexEnd = text.indexOf("\\perpictdataend", position);
			int left, right;
			if (indexEnd != -1) {
				position = indexEnd + 15;
			} else {
				return;
			}
			output = text.substring(indexStart, indexEnd);
			if (output.contains("picw")) {
				left = output.indexOf("picw") + 4;
				right = output.indexOf("\\",left);
				String value = output.substring(left, right);
				Character.isDigit(value.charAt(0));
			}
			if (output.contains("pich")) {
				left = output.indexOf("pich") + 4;
				right = output.indexOf("\\",left);
				String value = output.substring(left, right);
				Character.isDigit(value.charAt(0));
			}
			if (output.contains("picscalex")) {
				left = output.indexOf("picscalex") + 9;
				right = output.indexOf("\\",left);
				String value = output.substring(left, right);
				Character.isDigit(value.charAt(0));
			}
			if (output.contains("picscaley")) {
				left = output.indexOf("picscaley") + 9;
				right = output.indexOf("\\",left);
				String value = output.substring(left, right);
				Character.isDigit(value.charAt(0));
			}
			if (output.contains("wmetafile")) {
				left = output.indexOf("wmetafile") + 9;
				right = output.contains("blipuid") ? output.indexOf("blipuid") : -1;
				if (output.contains("blipuid")) {
					if (right > left) {
						wmf = true;
						// picture data follows the closing brace of the blipuid group
						right = output.indexOf("}",left);
						left = output.indexOf("}",right) + 1;
						right = output.indexOf("}",left);
						output = output.substring(left, right).replace("\r\n", "");
					}
				} else {
					wmf = true;
					left = output.indexOf(" ", left) + 1;
					right = output.indexOf("}", left);
					output = output.substring(left, right).replace("\r\n", "");
				}
			}
			if (output.contains("blipuid")) {
				left = output.indexOf("}", output.indexOf("blipuid")+7)+1;
				right = output.indexOf("}", left);
				output = output.substring(left, right).replace("\r\n", "");
			}
			run = new TextRun();
			run.init("", italic, underline, strike, subscript, superscript, listText, "");
			run.kind = "img";
			run.payload = output;
			run.metafile = wmf;
			run.baseUrl = baseUrl;
			run.file = file;
			paragraph.addRun(run);
			return;
		}
		// literal=true means literal text and false means a control word. Symbol lookup applies
		// only inside list text, and other text is hex-decoded only when it came from \' bytes.
		if (literal) {
			if (listText) {
				if (SymbolMap.symbols.containsKey(content)) {
					content = SymbolMap.symbols.get(content);
				} else if (decodeAnsi) {
					content = decodeHex(content);
				}
			} else if (decodeAnsi) {
				content = decodeHex(content);
			}
			content = Html.fromText(content);
			content = content.replace("\\\\", "\\");
			TextRun run;
			// A run may mark itself pending. The next text then fills that same last run instead
			// of adding a new one.
			if (!pictPending) {
				run = new TextRun();
				run.init(content, italic, underline, strike, subscript, superscript, listText,charFormat.toStyle(styleTable));
				run.border = borderPending;
				run.borderWidth = borderWidth;
				run.fontSize = charFormat.fontSize;
				// A border and its width apply to one run only and are cleared after use.
				borderPending = false;
				pictPending = run.pending;
				borderWidth = 0;
				paragraph.addRun(run);
			} else {
				run = paragraph.runs.get(paragraph.runs.size()-1);
				run.init(content, italic, underline, strike, subscript, superscript, listText,charFormat.toStyle(styleTable));
				run.border = borderPending;
				run.borderWidth = borderWidth;
				run.fontSize = charFormat.fontSize;
				borderPending = false;
				pictPending = false;
				borderWidth = 0;
			}
		} else {
			if (content.equals("listtext")) {
				listText = true;
			} else if (content.equals("sub")) {
				subscript = true;
				superscript = false;
			} else if (content.equals("super")) {
				subscript = false;
				superscript = true;
			} else if (content.equals("nosupersub")){
				subscript = false;
				superscript = false;
			} else if (content.equals("strike")){
				 strike = true;
			} else if (content.equals("b") && literal == false){
				charFormat.bold = "bold";
			} else if (content.equals("i")){
				 italic = true;
			} else if (content.equals("ul")){
				underline = true;
			} else if (content.equals("ulnone")){
				underline = false;
			} else if (content.equals("tab")){
				listText = false;
				TextRun run = new TextRun();
				StringBuilder builder = new StringBuilder("        ");
				run.init(builder.toString(), italic, underline, strike, subscript, superscript, listText, "");
				paragraph.addRun(run);
			} else if (content.equals("par")){
				// An empty paragraph gets a two-space run, so blank lines keep their height.
				if (paragraph.runs.size()==0) {
					TextRun run = new TextRun();
					run.init("  ", false, false, false, false, false, false, "");
					paragraph.addRun(run);
				}
				 paragraph.listLevel = listLevel;
				 paragraph.alignment = alignment;
				 paragraphs.add(paragraph);
				 paragraph = new Paragraph();
			} else if (content.equals("qc")){
				 alignment = "center";
			} else if (content.equals("ql") || content.equals("qj")){
				 alignment = "";
			} else if (content.equals("qr")){
				 alignment = "right";
			} else if (content.equals("ldblquote")) {
				 TextRun run = new TextRun();
				 run.init("\"", italic, underline, strike, subscript, superscript, listText, "");
				 paragraph.addRun(run);
			} else if (content.equals("rdblquote")) {
				 TextRun run = new TextRun();
				 run.init("\"", italic, underline, strike, subscript, superscript, listText, "");
				 paragraph.addRun(run);
			} else if (content.equals("chbrdr") && destination.equals("table")==false){
				 borderPending = true;
			}
		}
	}
	/**
	 * Parameterized words. fs is in half-points, so \fs24 gives "12.0pt". cf, cb and highlight
	 * index the color table and need a parsed table and a value within range. highlight0 clears
	 * the highlight. Parameterized b, i and strike, such as \b0, switch the style off.
	 */
	public void onValue(String name, int value) {
		if (name.equals("brdrw")) {
			borderWidth = value;
		} else if (name.equals("li")) {
			// left indent
		  listLevel = value;
		} else if (name.equals("strike")) {
			// Disable strikethru
		  strike = false;
		} else if (name.equals("b")) {
			 // Disable bold text
		  charFormat.bold = "";
		} else if (name.equals("i")) {
			// Disable italic text
		  italic = false;
		} else if (name.equals("cf")) {
			// text.foreground color
		  foreground = toHex(colorTable.colors.get(value));
		  charFormat.foreground = foreground;
		} else if (name.equals("cb")) {
			// Background color
		  background = toHex(colorTable.colors.get(value));
		  charFormat.background = background;
		} else if (name.equals("highlight")) {
			// text.highlight
			if (value!=0) {
			  background = toHex(colorTable.colors.get(value));
			  charFormat.highlight = background;
			}
			else {
			  background = "";
	      charFormat.highlight = background;
			}
		} else if (name.equals("fs")) {
			// Font size
		  charFormat.fontSize = (((double) value) / 2) + "pt";
		} else if (name.equals("f")) {
			// font name
		  fontName = "f" + value;
			// An unknown font number is kept as "f<n>".
			FontInfo fontInfo = fontTable.fonts.get(fontName);
			if (fontInfo != null) {
			  fontName = fontInfo.name;
			}
			charFormat.fontName = fontName;
		}
	}
	
	public abstract String toHtml(int mode);
}
