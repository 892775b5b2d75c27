/**
 * Holds the game's fixed Chinese display text and a few character tables as public static final
 * constants, read straight from the class without creating an instance. Arrays group related
 * choices such as menu entries, routes, difficulties, songs and result labels. Single strings hold
 * prompts, button labels and longer help or intro text. Because the arrays are final only as
 * references, their elements can still be overwritten by any caller at run time.
 */
public final class GameStrings {

    /**
     * Nine entries in display order. A caller that picks an entry by position depends on this
     * order, so inserting an entry shifts every later index.
     */
    public static final String[] mainMenuItems = new String[]{"继续生涯", "新的生涯", "开始游戏", "排行榜", "游戏选项", "帮助", "关于",
            "搜狐游戏", "退出游戏"};
    public static final String[] rankingMenu = new String[]{"生涯排行榜", "自由排行榜"};
    /**
     * Three routes. This count matches difficultyNames, the three rows of completionMessages and
     * the three strings in each row of tutorialDialogues.
     */
    public static final String[] routeNames = new String[]{"菜鸟之路", "成长之路", "巨星之路"};
    public static final String moreGamesPrompt = "是否登陆更多游戏?";
    /**
     * Eight names. styleTexts is not parallel to this array: its three entries describe the styles
     * at positions 0, 2 and 6 here.
     */
    public static final String[] danceStyleNames = new String[]{"现场秀", "音乐泡泡", "大合奏", "吃！吃！", "疯狂躲避", "节拍器", "DJ之王", "扩音机"};
    public static final String[] pauseMenuItems = new String[]{"重新开始", "游戏选项", "帮助", "返回主菜单"};
    /**
     * Six songs, mostly written as singer, hyphen, title. The last entry has no hyphen, so
     * splitting on it does not always yield two parts.
     */
    public static final String[] songList = new String[]{"梁静茹-会呼吸的痛", "陈楚生-有没有人告诉你", "张震岳-爱我别走", "周华健-朋友",
            "梁静茹-勇气", "魔幻空间"};
    public static final String[] difficultyNames = new String[]{"简单", "普通", "困难"};
    public static final String[] labels = new String[]{"等级", "分数"};
    /**
     * Fifteen labels read by position. "等级" appears both here at index 11 and in labels at index
     * 0.
     */
    public static final String[] resultLabels = new String[]{"完成度", "好", "完美", "错误", "最大连击数", "击中", "差", "时间", "获得", "最大获得数", "消除",
            "等级", "最大连续回避数", "得分", "您的总分"};
    /**
     * Thirty-six characters: every digit and every lowercase letter exactly once, with digits
     * placed between letter groups. An index here therefore differs from the same character's
     * index in digits.
     */
    public static final char[] keyChars = new char[]{'0', '1', 'a', 'b', 'c', '2', 'd', 'e', 'f', '3', 'g', 'h', 'i', '4', 'j',
            'k', 'l', '5', 'm', 'n', 'o', '6', 'p', 'q', 'r', 's', '7', 't', 'u', 'v', '8', 'w', 'x', 'y', 'z', '9'};
    /**
     * Position equals digit value, so digits[7] is '7' and digits[d] equals '0' + d for d from 0
     * to 9.
     */
    public static final char[] digits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
    public static final String[] styleTexts = new String[]{"击打不同音轨上的节拍。4/5/6键：击打。", "跟着指挥线，完成大合奏的每个位置上的演奏。5键：演奏。", "抓住在碟机上出现的每个音乐节拍。2/上/8/下 键：移动。"};
    /**
     * The two halves of one sentence, with the gap between them where a number goes.
     */
    public static final String[] rankMessageParts = new String[]{"恭喜！你获得了第", "名"};
    public static final String retryMessage = "别灰心！再来一次！";
    public static final String softKeyLeftHint = "请按左软键";
    public static final String anyKeyHint = "请按任意键";
    public static final String loadingText = "载入中...";
    public static final String exitConfirmText = "退出游戏?";
    public static final String yesLabel = "是";
    public static final String noLabel = "否";
    public static final String continueChallengeLabel = "继续挑战";
    public static final String saveAndExitLabel = "保存退出";
    public static final String nextStepLabel = "下一步";
    public static final String newStartLabel = "新的开始";
    public static final String uploadScoreLabel = "上传积分";
    public static final String returnHomeLabel = "返回首页";
    public static final String volumeLabel = "音量";
    public static final String vibrateLabel = "震动";
    public static final String soundLabel = "声音";
    public static final String onLabel = "开";
    public static final String offLabel = "关";
    public static final String enableSoundPrompt = "启动声音?";
    public static final String enterNamePrompt = "输入名字:";
    public static final String enterNicknamePrompt = "输入您的昵称，加入电舞派对大家庭，挑战万众瞩目的派对巨星吧！";
    public static final String enterPhonePrompt = "输入手机号:";
    public static final String confirmReturnPrompt = "确定要返回吗?";
    public static final String pleaseWaitText = "请稍等...";
    public static final String pressZeroText = "按 \"0\"";
    public static final String challengeSongLabel = "挑战曲目";
    public static final String uploadConfirmPrompt = "是否上传积分？";
    public static final String yourRankLabel = "您的排名";
    /**
     * Each of the four parameter keys ends with '=', so a value appended directly forms a
     * key=value pair.
     */
    public static final String nameParam = "name=";
    public static final String integralParam = "integral=";
    public static final String phoneParam = "phone=";
    public static final String myIdParam = "MyID=";
    public static final String confirmBackPrompt = "是否真的返回?";
    public static final String softKeyContinueHint = "按左右软键继续";
    public static final String newModeUnlockedText = "新的生涯模式开通!";
    public static final String newCostumeText = "恭喜你获得新的衣服!";
    public static final String djChallengeText = "您可以在这里挑战全球的DJ高手！只要您能成为每月前10，更有丰厚的大奖等着您！";

    /**
     * Six rows of three strings each. The three columns line up in count with routeNames.
     */
    public static final String[][] tutorialDialogues = new String[][]{
            {"很高兴看到你开始了自己的音乐之路！我叫Lucy，我会一直支持你的~努力哦！让我们开始迈向成功的第一步吧，很简单的游戏，在正确的时点，击打不同音轨上的节拍。加油啊！",
                    "很高兴看到你开始音乐的成长旅程，Lucy我还是会一如既往的支持你，加油！先开始简单的热身一下吧。",
                    "终于迎来了巨星之路，加油啊！梦想就在眼前！我会永远支持你，耶~~先开始热身一下吧。"},
            {"哇！不错的开始哦~继续下一关吧，跟着指挥线，完成大合奏的每个位置上的演奏。",
                    "接下来的难度有所提升哦，要努力啊~~",
                    "继续继续，你永远是最棒的！ "},
            {"我就觉得你有音乐天赋。第三关了，尽可能多的抓住在碟机上出现的每个笑脸符号，反应要快哦~加油加油！！",
                    "我就知道你行的，真棒，加油加油！",
                    "好了，热身结束，要开始高难度的表演了，加油！"},
            {"恭喜了完成了前3关的考验，接下来的难度有所提升了，不要让我失望哦~",
                    "看着你慢慢成长起来，我好开心哦~音乐的舞台是属于你的~",
                    "离成功只有一半的距离了，坚持啊！我爱你~"},
            {"好棒哦~，为了音乐梦想继续前进吧~~",
                    "开始高难度的挑战了，准备好了吗？开工喽~",
                    "我太崇拜你了，加油加油，别让我失望哦~~"},
            {"最后的挑战了，高难度的哦，相信自己，你一定能成功。Now，Let’s Go！",
                    "最后的挑战了，相信自己，你一定能成功。Now，Let’s Go！",
                    "最后的挑战了，相信自己，你一定能成功。Now，Let’s Go！"}};
    /**
     * Here and in cautionText, gameIntroText and aboutText, line breaks are written as the two
     * characters '/' and 'n', not the Java escape, so breaking depends on how the text is drawn.
     */
    public static final String uploadIntroText = "上传积分，你将有机会赢取每月大奖！手机号码仅用于中奖后与您确认身份。/n";
    /**
     * One row per route. Each row holds a completion headline, then advice; the third row's advice
     * leaves out trying a higher difficulty.
     */
    public static final String[][] completionMessages = new String[][]{
            {"恭喜你顺利完成了[菜鸟之路]", "如果你想获得更高的得分，你可以重新挑战或者挑战更高的难度，加油~我看好你哦~"},
            {"恭喜你顺利完成了[成长历程]", "如果你想获得更高的得分，你可以重新挑战或者挑战更高的难度，加油~我看好你哦~"},
            {"恭喜你顺利完成了[巨星生涯]", "如果你想获得更高的得分，你可以重新挑战，加油~我看好你哦~"}};

    public static final String newModeDescText = "完成新的生涯，将积分上传即可显示";

    public static final String cautionText = "温馨提示/n您正在准备进入充满动感激情的电舞派对，如果您的手机在游戏中没有音乐，请将手机音乐设置为<开>，若不能解决请与供应商联系。";
    public static final String newSongText = "新歌金曲每月更新！关注“电舞派对”下月主打！";
    public static final String[] buyOptions = new String[]{"购买完整版", "购买歌曲"};
    public static final String[] joinOptions = new String[]{"立即加入", "访问派对专区", "立即购买"};
    public static final String[] smsResults = new String[]{"发送成功!", "发送失败!"};
    public static final String gameIntroText = "激情派对，你就是主角，无论何时何地，请随时加入我们的电舞派对，感受节奏与动感的魅力！刷新全球的排行！/n3种不同音乐游戏的方式，以及6首不同风格的乐曲可以自由选择。/n/n现场秀,击打不同音轨上的节拍。4/5/6键：击打。/n/n大合奏,跟着指挥线，完成大合奏的每个位置上的演奏。5键：演奏。/n/nDJ之王,抓住在碟机上出现的每个音乐节拍。按2、8或者上、下键来操作。/n/n能量槽满后，按\"0\"键激活能量，分数加倍!/n好好享受音乐带给你的快乐吧！";
    public static final String aboutText = "电舞派对-滚石群星/n版本号 1.0/n关于：示例游戏平台/n更多游戏：games.example/n开发商:样例工作室/n主页：/nwww.studio.example/n邮箱：/ncontact@studio.example/n客服电话：/n000-00000000";
}
