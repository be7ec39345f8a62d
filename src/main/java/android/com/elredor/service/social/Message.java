package android.com.elredor.service.social;

/**
 * A post for the user's feed: its name, caption and description, and the link and picture it
 * points at. Any of them may be null.
 */
public class Message {

   private final String name;
   private final String caption;
   private final String description;
   private final String link;
   private final String picture;

   public Message(final String name, final String caption, final String description, final String link, final String picture) {
      this.name = name;
      this.caption = caption;
      this.description = description;
      this.link = link;
      this.picture = picture;
   }

   public String getName() {
      return name;
   }

   public String getCaption() {
      return caption;
   }

   public String getDescription() {
      return description;
   }

   public String getLink() {
      return link;
   }

   public String getPicture() {
      return picture;
   }
}
