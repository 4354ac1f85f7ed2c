/*
 * Holds one meeting participant's card: identity, contact and connection fields that are read from
 * and written to an XmlStruct under fixed keys. setValue fills the fields from a received struct
 * and logs them. getValue builds a fresh struct from the current fields using the same keys.
 * create returns an empty card, so the class also serves as its own factory. cardId, state and
 * role are set through separate setters and live only in memory; getValue writes none of them, and
 * isPublished checks that cardId, name, join time and organization are filled in.
 */
package unnamed;

public class BusinessCard implements BusinessCard2, BusinessCardFactory {

    /**
     * These key names are shared by setValue and getValue, so renaming one changes both what is
     * read and what is written.
     */
    private static String nameKey = "BizCardName";
    private static String emailKey = "BizCardEmail";
    private static String userIdKey = "UserID";
    private static String organizationKey = "Organization";
    private static String locationKey = "Location";
    private static String voipConnIdKey = "VoIPConnID";
    private static String pstnConnIdKey = "PstnConnID";
    private static String connTypeKey = "ConnType";
    private static String audioKeyKey = "BizCardAudioKey";
    private static String joinTimeKey = "JoinTime";

    private int cardId;
    private long userId;
    private String name;
    /**
     * Email, organization and location start as empty strings. setValue overwrites them only when
     * the incoming struct has the key, so a missing key keeps the previous value.
     */
    public String email = "";
    public String organization = "";
    public String location = "";
    public int voipConnId;
    public int pstnConnId;
    public int connType;
    public int audioKey;
    private CardState state = CardState.UNINITIALIZED;
    private long joinTime;
    private String role;

    /**
     * Creates a new instance of BusinessCard.
     */
    @Override
    public BusinessCard2 create() {
        return new BusinessCard();
    }

    /**
     * The int argument widens into the long field, while setValue reads the full long from the
     * struct.
     */
    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setJoinTime(long time) {
        this.joinTime = time;
    }

    @Override
    public void setValue(XmlStruct xmlStruct) {
        // These seven members are read without a hasMember check, unlike the three optional ones
        // below.
        name = xmlStruct.getString(nameKey);
        userId = xmlStruct.getLong(userIdKey);
        voipConnId = xmlStruct.getInt(voipConnIdKey);
        pstnConnId = xmlStruct.getInt(pstnConnIdKey);
        connType = xmlStruct.getInt(connTypeKey);
        audioKey = xmlStruct.getInt(audioKeyKey);
        joinTime = xmlStruct.getLong(joinTimeKey);
        if (xmlStruct.hasMember(emailKey)) {
            email = xmlStruct.getString(emailKey);
        }
        if (xmlStruct.hasMember(organizationKey)) {
            organization = xmlStruct.getString(organizationKey);
        }
        if (xmlStruct.hasMember(locationKey)) {
            location = xmlStruct.getString(locationKey);
        }

        // Every setValue call writes the card at error level through logDetails.
        logDetails();
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setState(CardState state) {
        this.state = state;
    }

    public int getCardId() {
        return cardId;
    }

    @Override
    public void setParticipantId(int participantId) {
        // The participant id becomes cardId, which getCardId returns and isPublished and both log
        // strings use.
        this.cardId = participantId;
    }

    @Override
    public void setRole(String role) {
        this.role = role;
    }

    public String getName() {
        return name;
    }

    public CardState getState() {
        return state;
    }

    public String getRole() {
        return role;
    }

    /**
     * Whether the business card holds the data needed to be published.
     * @return boolean
     */
    @Override
    public boolean isPublished() {
        // A card with cardId 5 and a name but joinTime 0 is not published. organization is null
        // only if it was explicitly assigned that way, since it starts as an empty string.
        return cardId != 0
                && name != null
                && joinTime != 0
                && organization != null;
    }

    @Override
    public XmlStruct getValue() {
        // Each call builds a new struct, so callers never share one.
        XmlStruct xmlStruct = new XmlStruct(new DefaultXmlBuilderFactory());
        xmlStruct.setString(nameKey, name);
        xmlStruct.setString(emailKey, email);
        xmlStruct.setLong(userIdKey, userId);
        xmlStruct.setString(organizationKey, organization);
        xmlStruct.setString(locationKey, location);
        xmlStruct.setInt(voipConnIdKey, voipConnId);
        xmlStruct.setInt(pstnConnIdKey, pstnConnId);
        xmlStruct.setInt(connTypeKey, connType);
        xmlStruct.setInt(audioKeyKey, audioKey);
        xmlStruct.setLong(joinTimeKey, joinTime);
        return xmlStruct;
    }


    public void logDetails() {
        Log2.error("1DIALER " + "G2MBusinessCard: id " + cardId + " name " + name + " pstn: " + pstnConnId + " voip: " + voipConnId + " type " + connType
                + " audiokey: " + audioKey);
    }

    @Override
    public String toString() {
        return "G2MBusinessCard: id " + cardId + " name " + name + " state " + state + " role " + role;
    }

}
