/*
 * Parses a JSON reply into a message count, a list of chat entries and a list of group members,
 * and stores the coin amount in SessionStore as a side effect. All parsing happens in the
 * constructor, and the getters only expose what it left behind. ChatMessage and GroupMember are
 * inner classes filled through setters during that parse. Only a returnValue of exactly "0" is
 * parsed. Any JSONException stops parsing silently, so callers must expect null or partly filled
 * fields.
 */
package api.model;

import com.cysavo.smeeth.logic.SessionStore;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse implements Serializable {
    private String returnValue;
    private String returnData;
    /**
     * Kept as the raw text read from returnData; the numeric form used for the loop is parsed
     * separately.
     */
    private String count;
    /**
     * Stays null unless count is greater than zero.
     */
    private ArrayList<ChatMessage> chatMessages;
    private ArrayList<GroupMember> groupMembers;

    /**
     * Any JSONException from here on is swallowed by the empty catch, so a malformed reply yields
     * an object holding whatever was set before the failure; all fields are null when the text is
     * not JSON at all.
     */
    public ApiResponse(String json) {
        try {
            JSONObject object = new JSONObject(json);
            returnValue = object.getString("returnValue");
            // returnMsg is read only so that a reply lacking it throws and counts as a failed
            // parse; its value is discarded.
            object.getString("returnMsg");
            // Kept as text and parsed again below to reach the list and SG_list arrays.
            returnData = object.getString("returnData");
            String str = returnValue;
            // The hash match plus the equals check means only the exact value "0" is parsed; any
            // other returnValue leaves count and both lists null.
            switch (str.hashCode()) {
                case 48: // "0".hashCode()
                    if (str.equals("0")) {

                        count=object.getJSONObject("returnData").getString("count");

                        // A non-numeric count raises NumberFormatException, which the
                        // JSONException handler does not catch, so it escapes the constructor.
                        int cnt=Integer.parseInt(object.getJSONObject("returnData").getString("count"));
                        // The coin amount reaches SessionStore before any list is built, so it is
                        // updated even if later parsing fails.
                        SessionStore.setCoinAmount(object.getJSONObject("returnData").getString("rhinestone_coin"));
                        // With cnt of zero or less, chatMessages stays null rather than empty, so
                        // callers of getChatMessages must check for null.
                        if(cnt>0) {
                            chatMessages = new ArrayList<>();
                            JSONObject returnDataObj = new JSONObject(returnData);
                            JSONArray items = returnDataObj.getJSONArray("list");
                            // Loops cnt times, not over the array length: with count 3 and a
                            // two-entry list, the third getJSONObject throws, parsing stops,
                            // chatMessages keeps two entries and groupMembers stays null.
                            for (int i = 0; i < cnt; i++) {
                                ChatMessage chatMessage = new ChatMessage();
                                chatMessage.setRoomId(items.getJSONObject(i).getString("roomid"));
                                chatMessage.setTalkId(items.getJSONObject(i).getString("talkid"));
                                // idname and readStatus are still fetched with getString, so every
                                // entry must carry those keys even though the no-op methods drop
                                // the values.
                                chatMessage.ignoreIdName(items.getJSONObject(i).getString("idname"));
                                chatMessage.setNickname(items.getJSONObject(i).getString("nickname"));
                                chatMessage.setFaceUrl(items.getJSONObject(i).getString("faceURL"));
                                chatMessage.setSendTime(items.getJSONObject(i).getString("sendtime"));
                                chatMessage.ignoreReadStatus(items.getJSONObject(i).getString("readStatus"));
                                chatMessage.setMsgCoin(items.getJSONObject(i).getString("msgCoin"));
                                chatMessage.setUnreadCount(items.getJSONObject(i).getString("unReadMsgCount"));
                                chatMessage.setMyBlockedOther(items.getJSONObject(i).getString("my_inothblacklist"));
                                chatMessage.setOtherBlockedMe(items.getJSONObject(i).getString("oth_inmyblacklist"));
                                chatMessage.setMessage(items.getJSONObject(i).getString("msg"));

                                chatMessages.add(chatMessage);

                            }
                        }
                        // Created before SG_list is read, so a reply missing SG_list ends with an
                        // empty list rather than null.
                        groupMembers = new ArrayList<>();
                        JSONObject obj = new JSONObject(returnData);
                        JSONArray groupList = obj.getJSONArray("SG_list");
                        if(groupList.length()>0) {
                            for (int j = 0; j < groupList.length(); j++) {
                                GroupMember groupMember = new GroupMember();
                                // Skips the entry whose SG_id equals the session member id, so the
                                // current member never appears; SG_list ids A, B and the member's
                                // own id yield two entries.
                                if (!groupList.getJSONObject(j).getString("SG_id").equals(SessionStore.getMemberId())) {
                                    groupMember.setId(groupList.getJSONObject(j).getString("SG_id"));
                                    groupMember.setFaceUrl(groupList.getJSONObject(j).getString("SG_faceURL"));
                                    groupMembers.add(groupMember);
                                }
                            }
                        }

                        break;
                    }
                    break;

            }
        } catch (JSONException e) {

        }

    }

    public String getCount(){
        return count;
    }
    public ArrayList<ChatMessage>getChatMessages(){
        return chatMessages;
    }
    public ArrayList<GroupMember>getGroupMembers(){
        return groupMembers;
    }
    /**
     * A non-static inner class, so each instance holds a reference to its ApiResponse, and
     * serializing one serializes that enclosing object too.
     */
    public class ChatMessage implements Serializable {
        private String roomId;
        private String talkId;
        private String nickname;
        private String faceUrl;
        private String sendTime;
        private String msgCoin;
        private String unreadCount;
        private String myBlockedOther;
        private String otherBlockedMe;
        private String message;
        public String getFaceUrl(){
            return faceUrl;
        }
        public String getMessage(){
            return message;
        }
        public void setMessage(String message){
            this.message=message;
        }
        public void setMsgCoin(String msgCoin){
            this.msgCoin=msgCoin;
        }
        public String getNickname(){
            return nickname;
        }
        public void setNickname(String nickname){
            this.nickname=nickname;
        }
        public String getRoomId(){
            return roomId;
        }
        public String getSendTime(){
            return sendTime;
        }
        public void setRoomId(String roomId){
            this.roomId=roomId;
        }
        public void setSendTime(String sendTime){
            this.sendTime=sendTime;
        }
        public void setTalkId(String talkId){
            this.talkId=talkId;
        }
        public void setUnreadCount(String unreadCount){
            this.unreadCount=unreadCount;
        }
         public void setFaceUrl(String faceUrl){
            this.faceUrl=faceUrl;
        }
        public String getMsgCoin(){
            return msgCoin;
        }
        public String getMyBlockedOther(){
            return myBlockedOther;
        }
        public void setMyBlockedOther(String myBlockedOther){
            this.myBlockedOther=myBlockedOther;
        }
        public String getOtherBlockedMe(){
            return otherBlockedMe;
        }
        public void setOtherBlockedMe(String otherBlockedMe){
            this.otherBlockedMe=otherBlockedMe;
        }
        public String getTalkId(){
            return talkId;
        }
        public String getUnreadCount(){
            return unreadCount;
        }
        /**
         * Take the idname and readStatus values so the parse can read those keys, but keep
         * nothing.
         */
        public void ignoreIdName(String idName){}
        public void ignoreReadStatus(String readStatus){}
    }
    /**
     * Id and face URL of one SG_list entry other than the current member, built by the ApiResponse
     * constructor.
     */
    public class GroupMember implements Serializable {
        private String id;
        private String faceUrl;
        public String getFaceUrl(){
            return faceUrl;
        }
        public String getId(){
            return id;
        }
        public void setFaceUrl(String faceUrl){
            this.faceUrl=faceUrl;
        }
        public void setId(String id){
            this.id=id;
        }
    }

}
