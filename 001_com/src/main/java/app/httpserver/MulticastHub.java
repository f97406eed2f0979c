/*
 * Opens one InterfaceSocket per non-loopback IPv4 address on every network interface and drives
 * them together: it joins groups, sets TTL, routes a packet to the socket bound to a given
 * address, and runs the sockets on a pool when a listener exists. It also holds static helpers
 * that copy an HttpMessage onto an Apache request, plus a small XML scanner. In that scanner,
 * splitTokens cuts text on one character, parseElements builds a list of opening and closing
 * Element2 entries, checkBalanced pairs them with a stack, and findContent returns the raw text
 * inside an element.
 */
package app.httpserver;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.entity.StringEntity;

public class MulticastHub {

	protected NamedThreadFactory factory;
	private ThreadPoolExecutor executor;
	/**
	 * Holds InterfaceSocket objects in interface enumeration order. It is empty if no usable
	 * address is found.
	 */
	private List sockets;

	public MulticastHub(Listener listener) {
		this(0, listener);
	}

	/**
	 * localPort goes to every socket unchanged, with 0 meaning any port. If a SocketException
	 * escapes, the sockets added so far stay in the list but no executor is built.
	 */
	public MulticastHub(int localPort, Listener listener) {
		factory = new NamedThreadFactory("FakeAsyncMulticastSocket");
		sockets = new ArrayList();
		try {
			Enumeration nics = NetworkInterface.getNetworkInterfaces();
			while (nics.hasMoreElements()) {
				NetworkInterface nif = (NetworkInterface) nics.nextElement();
				Enumeration addresses = nif.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = (InetAddress) addresses.nextElement();
					// The IPv4 test runs on the address text, so IPv6 addresses are skipped.
					if (address.isLoopbackAddress() || (!InetAddressUtils.isIPv4Address(address.getHostAddress())))
						continue;
					sockets.add(new InterfaceSocket(this, address, localPort, nif, listener));
				}
			}
			if (listener != null) {
				// The pool allows one thread per socket plus ten spare. Without a listener
				// executor stays null, and startAll and stopAll do nothing.
				executor = new ThreadPoolExecutor(1, 10 + sockets.size(),
						30, TimeUnit.SECONDS,
						new SynchronousQueue<Runnable>());
				executor.setThreadFactory(factory);
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	public final Iterator socketIterator() {
		return sockets.iterator();
	}
	
	public final void joinGroup(SocketAddress mcastaddr) {
		for (Object socket : sockets) {
			InterfaceSocket temp = (InterfaceSocket) socket;
			temp.joinGroup(mcastaddr);
		}
	}

	public final void setTtl(int ttl) {
		for (Object socket : sockets) {
			InterfaceSocket temp = (InterfaceSocket) socket;
			temp.setTtl(2);
		}
	}

	/**
	 * Hands the packet to the first socket whose own address equals remoteAddr. If none matches,
	 * the packet is dropped without notice.
	 */
	public final void dispatchPacket(DatagramPacket packet, InetAddress remoteAddr) {
		for (Object socket : sockets) {
			InterfaceSocket temp = (InterfaceSocket) socket;
			if (!temp.getAddress().equals(remoteAddr)) continue;
			temp.receive(packet);
			return;
		}
	}

	public final void startAll() {
		if (executor != null)
			for (Object socket : sockets)
				executor.execute((InterfaceSocket) socket);
	}

	public final void stopAll() {

		if (executor != null) {
			for (Object socket : sockets) {
				InterfaceSocket temp = (InterfaceSocket) socket;
				temp.close();
			}
			executor.shutdownNow();
		}
	}

	public final void setFactoryName(String name) {
		factory.prefix = name;
	}

	/**
	 * Copies every header of cyberRequest onto req. The body is attached only when req can carry
	 * an entity, so a body on other requests is dropped.
	 */
	public static void applyMessage(HttpMessage cyberRequest, HttpRequest req) {
		Enumeration headers = cyberRequest.headers.keys();
        
        while(headers.hasMoreElements()){
        	String header = (String) headers.nextElement();
        	req.addHeader(header, cyberRequest.getHeader(header));
        }

		if (cyberRequest.body != null && req instanceof HttpEntityEnclosingRequest) {
			try {
				((HttpEntityEnclosingRequest) req)
						.setEntity(new StringEntity(cyberRequest.getBodyString()));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * "&amp;" is replaced last, so "&amp;lt;" becomes the literal "&lt;" rather than "<".
	 */
	public static String unescapeXml(String s) {
		s = s.replace("&lt;", "<");
		s = s.replace("&gt;", ">");
		s = s.replace("&quot;", "\"");
		s = s.replace("&apos;", "'");
		s = s.replace("&amp;", "&");
		return s;
	}

	/**
	 * Returns true when the first length chars of find equal source from srcOffset on. Only length
	 * is checked against srcRange; the arrays must hold srcOffset + length chars.
	 */
	public static boolean matchesAt(char[] source, int srcOffset, int srcRange,
			char[] find, int length) {

		if (length > srcRange)
			return false;
		for (int x = 0; x < length; x++)
			if (source[srcOffset + x] != find[x])
				return false;

		return true;
	}

	// the delimiter is always matched as a single character
	public static TokenList splitTokens(char[] source, int offset, int range,
			char[] delim, int delimLength) {

		// some initialization
		int tokStart = offset;
		// Splits source[offset, offset+range) on delim[0] into a linked TokenList, where text is a
		// copy of the token and start is its index in source. Each delimiter ends a token and one
		// more is added at the end, so n delimiters give n+1 tokens, empty ones included. Example:
		// "a<<b" gives "a" at 0, "" at 2 and "b" at 3. A range of 0 gives one empty token.
		int tokLength = 0;
		Token tok = null;
		TokenList tokens = new TokenList();
		tokens.head = null;
		tokens.count = 0;
		// string covers only the range, so tokStart2 is relative to offset while tokStart stays
		// absolute in source.
		String string = new String(source, offset, range);
		int tokStart2 = 0;
		for (int x = offset; x < offset + range; x++) {
			if (matchesAt(source, x, range, delim, 1)) {
				tok = new Token();
				tok.text = new String(string.substring(tokStart2, tokStart2
						+ tokLength)).toCharArray();
				tok.length = tokLength;
				tok.next = null;
				tok.source = source;
				tok.start = tokStart;
				if (tokens.head != null) {
					tokens.tail.next = tok;
					tokens.tail = tok;
				} else {
					tokens.head = tok;
					tokens.tail = tok;
				}
				tokens.count += 1;
				x = x + 1 - 1;
				tokStart2 += tokLength + 1;
				tokStart += tokLength + 1;
				tokLength = 0;
			} else {
				tokLength++;
			}
		}
		tok = new Token();
		tok.text = new String(string.substring(tokStart2, tokStart2 + tokLength))
				.toCharArray();
		tok.length = tokLength;
		tok.next = null;
		tok.source = source;
		tok.start = tokStart;
		if (tokens.head != null) {
			tokens.tail.next = tok;
			tokens.tail = tok;
		} else {
			tokens.head = tok;
			tokens.tail = tok;
		}
		tokens.count += 1;

		return tokens;
	}

	/**
	 * Returns the head of a linked list of Element2 in document order. When the range holds no '<'
	 * it returns one empty Element2 with a null name, which checkBalanced rejects with -1. Text
	 * before the first '<' is skipped.
	 */
	public static Element2 parseElements(char[] nb, int nboffset, int nbrange) {
		Element2 elements = null, tempElem = null;
		TokenList elem, tokens = null;
		int elemContentBegin = 0;
		Token tok = null;

		int x = nboffset;
		while (nbrange > 0 && nb[x] != '<') {
			x++;
			nbrange--;
		}
		if (nbrange == 0)
			return new Element2();
		// Each token begins just after a '<', so its text looks like "name attrs>text"; the first
		// token is empty.
		tokens = splitTokens(nb, x, nbrange, "<".toCharArray(), 1);

		tok = tokens.head;
		while (tok != null) {
			int myFlags = -1;
			int isnamespace = 0;
			// Skips empty tokens, those starting with '?', and those starting at or before
			// elemContentBegin.
			if (tok.length != 0 && (compareChars(tok.text, "?", 1) != 0)
					&& tok.start > elemContentBegin) {

				if (tok.length > 3
						&& (compareChars(tok.text, "!--", 3) == 0)) {
					int endIndex = 3;
					String tempStr = String.copyValueOf(tok.text, 0, tok.length);
					int commentEnd = tempStr.indexOf("-->");
					if (commentEnd > 0)
						endIndex = commentEnd + 3;
					elemContentBegin = tok.start + endIndex;
					tok = tok.next;
					continue;
				}

				// myFlags 0 marks a closing tag. The '/' is stripped and start moves right so it
				// still indexes the name in source.
				if (compareChars(tok.text, "/", 1) == 0) {
					myFlags = 0;
					tok.text = String.copyValueOf(tok.text, 1,
							tok.text.length - 1).toCharArray();
					tok.length--;
					tok.start++;
					elem = splitTokens(tok.text, 0, tok.length,
							">".toCharArray(), 1);
				} else {
					// Splitting on '>' makes elem.head the tag and elem.tail the text after it. A
					// tag ending in '/', such as "br/", is flagged self-closing.
					elem = splitTokens(tok.text, 0, tok.length,
							">".toCharArray(), 1);
					if (elem.head.length > 0
							&& elem.head.text[elem.head.length - 1] == '/') {
						isnamespace = -1;
					}
				}

				char[] content = elem.head.text;
				int contentLength = elem.head.length;
				int x1 = 0;
				// The name ends at the first whitespace, so attributes are cut off before the
				// split on ':'.
				while (x1 < contentLength) {
					if ((content[x1] == '\r') || (content[x1] == '\n')
							|| (content[x1] == '\t') || (content[x1] == ' ')) {
						break;
					}
					x1++;
				}
				TokenList tokParts = splitTokens(content, 0,
						x1 != contentLength ? x1 : contentLength, ":"
								.toCharArray(), 1);
				Token prefix = null;
				char[] name = null;
				int nameLength = 0;
				// For "s:Body" the prefix is "s" and the name is "Body".
				if (tokParts.count == 1) {
					name = tokParts.head.text;
					nameLength = tokParts.head.length;
				} else {
					prefix = tokParts.head;
					name = tokParts.head.next.text;
					nameLength = tokParts.head.next.length;
				}
				x1 = 0;
				while (x1 < nameLength) {
					if ((name[x1] == ' ') || (name[x1] == '/')
							|| (name[x1] == '>') || (name[x1] == '\t')
							|| (name[x1] == '\r') || (name[x1] == '\n')) {
						if (x1 == 0) {
							x1++;
							continue;
						}

						if (name[x1] == '/') {
							isnamespace = -1;
						}
						nameLength = x1;
						break;
					} else {
						x1++;
					}
				}
				if (nameLength != 0) {
					Element2 tempElement = new Element2();
					tempElement.name = String.copyValueOf(name, 0, nameLength);
					tempElement.nameLength = nameLength;
					tempElement.closing = myFlags;
					
					if (prefix != null)
						String.copyValueOf(prefix.text, 0, prefix.length);
					
					// index stops on the '/' one past the tag's '<'; findContent relies on this.
					// In "<a>hi</a>" the closing offset is 6.
					if (myFlags == 0) {
						int index = tok.start;
						while (tok.source[--index] == '<')
							;
						tempElement.offset = index;
						tempElement.source = tok.source;
					} else {
						// tail.start is where the text after '>' begins inside the token, so
						// adding tok.start gives its index in source. In "<a>hi</a>" the token
						// "a>hi" starts at 1 and its tail at 2, so the offset is 3.
						tempElement.offset = elem.tail.start
								+ tok.start;
						tempElement.source = tok.source;
					}

					if (elements == null) {
						elements = tempElement;
						tempElem = elements;
					} else {
						tempElem.next = tempElement;
					}

					tempElem = tempElement;

					// a self-closing element also gets a matching closing entry
					if (isnamespace != 0) {
						tempElement = new Element2();
						tempElement.name = String.copyValueOf(name, 0, nameLength);
						tempElement.nameLength = nameLength;
						if (prefix != null)
							String.copyValueOf(prefix.text, 0, prefix.length);
							
						// Both entries share one offset, so the span between them is empty.
						tempElement.offset = tempElem.offset;
						tempElem.next = tempElement;
						tempElem = tempElement;
					}
				}
			}

			tok = tok.next;
		}
		return elements;
	}

	/**
	 * Returns 0 when every closing entry matches the innermost open one by name. It returns -1 for
	 * a null name or a close with nothing open, -2 for a name mismatch, and -3 when openings
	 * remain. On a match it sets closeTag, and sets afterClose when the next entry is an opening.
	 * Example: a, b, /b, /a gives 0; a, /b gives -2.
	 */
	public static int checkBalanced(Element2 elements) {
		Element2 tempElem = null;
		int result = 0;
		Stack<Element2> elementStack = new Stack<Element2>();
		tempElem = elements;
		while (tempElem != null) {
			if (tempElem.name == null) {
				return -1;
			} else if ((compareRegion(tempElem.name, "!", 1) == 0)) {
				Element2 declaration = tempElem;
				tempElem = elementStack.empty() ? null : elementStack.peek();
				if (tempElem != null) {
					tempElem.next = declaration.next;
				} else {
					tempElem = declaration;
				}
			} else if (tempElem.closing != 0) {
				if (!elementStack.empty())
					elementStack.peek();
				elementStack.push(tempElem);
			} else {
				Element2 opening = elementStack.empty() ? null : elementStack.pop();
				if (opening == null) {
					result = -1;
					break;
				} else if ((opening.nameLength != tempElem.nameLength)
						|| (compareRegion(opening.name, tempElem.name,
								tempElem.nameLength) != 0)) {
					result = -2;
					break;
				} else {
					if ((tempElem.next != null)
							&& (tempElem.next.closing != 0))
						opening.afterClose = tempElem.next;
					opening.closeTag = tempElem;
				}
			}
			tempElem = tempElem.next;
		}
		if (!elementStack.empty()) {
			result = -3;
			elementStack.clear();
		}
		return result;
	}

	/**
	 * Pushes openings and pops on each closing, and stops at the closing that pops start itself.
	 * content[0] receives the raw source between them, nested tags included, and the length is
	 * returned. If the list ends first it returns 0 and leaves content[0] null. Example:
	 * "<a>hi</a>" with offsets 3 and 6 gives length 6-3-1 = 2, "hi".
	 */
	public static int findContent(Element2 start, String[] content) {
		int length = -1;
		Element2 myIndex = start;
		Stack<Element2> elementStack = new Stack<Element2>();
		content[0] = null;
		while (true) {
			if (myIndex == null) {
				elementStack.clear();
				return 0;
			}
			if (myIndex.closing != 0)
				elementStack.push(myIndex);
			myIndex = myIndex.next;
			if (myIndex == null) {
				elementStack.clear();
				return 0;
			}
			// stop at the closing tag that takes the start element off the stack
			if (myIndex.closing == 0 && elementStack.pop() == start)
				break;
		}
		// a closing tag's offset is one past its '<', so the content ends before that '<'
		length = myIndex.offset - start.offset - 1;
		if (length < 0)
			length = 0;
		content[0] = new String(start.source, start.offset, length);
		return length;
	}

	public static int compareRegion(String s1, String s2, int length) {
		// Returns 0 when the first length chars match and 1 otherwise, including when either
		// string is shorter than length.
		return (s1.regionMatches(0, s2, 0, length) ? 0 : 1);
	}

	public static int compareChars(char[] chars, String s, int length) {
		return (String.copyValueOf(chars).regionMatches(0, s, 0, length) ? 0
				: 1);
	}
}
