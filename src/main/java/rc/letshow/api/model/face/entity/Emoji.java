/*
 * Plain string record of an emoji: id, file, title and emoji text.
 */
package rc.letshow.api.model.face.entity;

public class Emoji {

	public String id;
	public String file;
	public String title;
	public String emoji;
	public Emoji(){
		
	}
	public Emoji(String id,String file,String title,String emoji){
		this.id=id;
		this.file=file;
		this.title=title;
		this.emoji=emoji;
	}
	@Override
	public String toString() {
		// Joins the four fields after the prefix with no separators.
		return "Emoji: "+id+file+title+emoji;
	}
}
