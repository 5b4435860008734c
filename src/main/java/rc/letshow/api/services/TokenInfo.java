/*
 * Plain holder for a uid, type, kind and token. The copy constructor and copyFrom both copy all
 * four fields; the strings are shared, which String immutability makes harmless.
 */
package rc.letshow.api.services;

public class TokenInfo {
	public long uid;
	public long type;
	public String kind;
	public String token;
	
	public TokenInfo() {
	}

	public TokenInfo(TokenInfo ti) {
		uid = ti.uid;
		type = ti.type;
		kind = ti.kind;
		token = ti.token;
	}
	
	public TokenInfo(long uid, long type, String kind, String token) {
		super();
		this.uid = uid;
		this.type = type;
		this.kind = kind;
		this.token = token;
	}
	
	public void copyFrom(TokenInfo ti){
		uid = ti.uid;
		type = ti.type;
		kind = ti.kind;
		token = ti.token;
	}
}
