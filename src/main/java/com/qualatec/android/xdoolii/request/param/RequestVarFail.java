/*
 * Integer result codes shared as constants; any class implementing the interface can use them
 * unqualified, since interface fields are implicitly public, static and final. Every value is
 * distinct: 0 to 2 give the general outcome, 9 is the default failure, 10 to 92 are business
 * results, 93 to 98 cover exception results, and 99 to 101 cover login and connectivity. Despite
 * the interface name, several codes report success, so compare a result with the exact constant
 * instead of treating every value but T_RESULT_OK as a failure.
 */
package com.qualatec.android.xdoolii.request.param;

public interface RequestVarFail {

	/**
	 * The three general outcomes; telling success apart from an empty answer needs both 1 and 2.
	 * Values 3 through 8 are left unassigned, so none of these collide with the codes below.
	 */
	public static final int T_RESULT_FAIL_EXCEPTION = 0;// 网络、数据解析等异常
	public static final int T_RESULT_OK = 1;// 返回的结果是存在的
	public static final int T_RESULT_NO_DATA = 2;// 返回的结果没有数据
	
	/**缺省错误码**/
	public static final int T_RESULT_FAIL_DEF = 9;// 默认错误码
	
	/**业务错误码**/
	public static final int T_RESULT_FAIL_COMPANY_NOT_EXIST   = 10;//公司不存在
	/**
	 * Business codes run from 10 in steps of one up to 92 with no value reused; appending a new
	 * code as 93 would clash with T_RESULT_MAX_VALUE.
	 */
	public static final int T_RESULT_FAIL_USER_NOT_EXIST      = 11;//用户不存在
	public static final int T_RESULT_FAIL_USER_PWD_DISMATCH   = 12;//用户密码不匹配
	public static final int T_RESULT_FAIL_COMPANY_NUMBER_NOT_NULL   = 13;//公司号为空
	public static final int T_RESULT_FAIL_USER_NAME_NOT_NULL   = 14;//用户名为空
	public static final int T_RESULT_FAIL_USER_PWD_NOT_NULL    = 15;//用户密码为空
	public static final int T_RESULT_FAIL_COMPANY_EXPIRED   = 16;//公司账号过期
	public static final int T_RESULT_FAIL_COMPANY_AUTHORIZE_EXPIRED   = 17;//公司分配数量过期
	public static final int T_RESULT_FAIL_MARK_NOT_NULL   = 18;//标识为空
	public static final int T_RESULT_FAIL_COMPANY_GAMBIT_TYPE_NOT_EXIST   = 19;//公司标识不存在
	/**
	 * T_RESULT_LOGIN_FAIL at 20 and T_RESULT_LOGIN_OK at 99 lie far apart, so a login result
	 * cannot be classified by range.
	 */
	public static final int T_RESULT_LOGIN_FAIL   = 20;//登入失败
	public static final int GET_OPERATOR_INFORMATION_EXCEPTION   = 21;//获取人员信息异常
	public static final int UNAUTHORIZED_ACCESS   = 22;//无权从当前节点下开始检索
	public static final int SEARCH_OPERATOR_FAIL   = 23;//查询人员信息失败
	public static final int SEARCH_OPERATOR_CONDITIONS_LENGTH   = 24;//查询人员限制字段长度错误
	public static final int SEARCH_OPERATOR_EXCEPTION   = 25;//查询人员信息异常
	public static final int COMPANY_NOT_HAS_OPERATOR   = 26;//公司没有人员
	public static final int GET_COMPANY_ALLOPERATOR_EXCEPTION   = 27;//获取公司所有人员信息异常
	public static final int DEPARTMENT_NO_CHILD_AND_OPERATOR   = 28;//公司的部门及人员为空
	public static final int GET_DEPARTMENTTREE_EXCEPTION   = 29;//获取部门以及人员树异常
	public static final int OPERATOR_ID_NOT_NULL   = 30;//人员ID不能空
	public static final int OLD_PWD_NOT_NULL   = 31;//原始密码不能为空
	public static final int OLD_PWD_LENGTH   = 32;//原始密码长度错误
	public static final int NEW_PWD_NOT_NULL   = 33;//新密码为空
	public static final int NEW_PWD_LENGTH   = 34;//新密码长度错误
	/**
	 * A success code inside the business range, as are 38, 43, 50, 74 and 76 below; a check for 1
	 * alone does not match any of them.
	 */
	public static final int UPDATE_PWD_SUCCESS   = 35;//密码更新成功
	public static final int UPDATE_PWD_FAIL   = 36;//密码更新失败
	public static final int INTERNAT_EXCEPTION   = 37;//网络不给力，请稍后再试！
	public static final int UPDATE_OPERATOR_SUCCESS   = 38;//人员基本信息更新成功
	public static final int OPERATORTASK_CONTENT_LENGTH   = 39;//任务描述超过最大限制
	public static final int UPDATE_OPERATOR_FAIL   = 40;//人员基本信息更新失败
	public static final int NO_ACCOUNT_INFORMATION    = 41;//无账户信息记录文本
	public static final int OPERATOR_PIC_UPLOAD_PATH_NOT_FOUND  = 42;//人员图片上传路径未找到
	public static final int UPDATE_OPERATOR_IMAGE_SUCCESS  = 43;//人员图片上传成功
	public static final int UPDATE_OPERATOR_IMAGE_FAIL    = 44;//人员图片上传失败
	public static final int LOAD_OPERATOR_IMAGE_FAIL    = 45;//人员图片加载失败
	public static final int GET_IMAGE_TYPE_NAME_FAIL   = 46;//未获取到图片类型名称
	/**
	 * Distinct from T_RESULT_NO_DATA: 47 does not equal 2, so an empty-data check has to test both
	 * values wherever both can arrive.
	 */
	public static final int NO_DATA   = 47;//没有数据
	public static final int GET_PRIZE_INFORMATION_TYPE   = 48;//获取礼品信息类型
	public static final int GAINS_FAIL   = 49;//获得礼品失败
	public static final int GAINS_SUCCESS   = 50;//获得礼品成功
	public static final int SENDER_ID_NOT_NULL   = 51;//发送者身份ID不能为空
	public static final int RECEIVER_ID_NOT_NULL   = 52;//接收者身份ID不能为空
	public static final int SEND_NUMBER_NOT_NULL   = 53;//发送关注数不能为空
	public static final int SEND_NUMBER_NOT_ZERO = 54 ;// 发送关注数不能为0
	public static final int SEND_CONTENT_NOT_NULL  = 55 ;//发送内容不能为空
	public static final int SEND_CONTENT_LENGTH   = 56 ;//发送内容字数限制
	public static final int COMPANY_ID_NOT_NULL  = 57 ;//公司id不能为空
	public static final int DIMENSIONS_TYPE_NOT_NULL  = 58 ;//维度类型不能为空
	public static final int DIMENSIONS_TIME_NOT_NULL   = 59 ;//维度时间不能为空
	public static final int DIMENSIONS_BLANCE_PARAMETER_ERROR   = 60 ;//维度余额参数错误
	public static final int DIMENSIONS_TYPE_NOT_EXIST   = 61 ;//维度类型不存在
	public static final int DIMENSIONS_TIME_NOT_EXIST   = 62 ;//维度时间不存在
	public static final int OLD_PWD_ERROR   = 63 ;//原始密码错误
	public static final int BBS_TITLE_NOT_NULL  = 64 ;//广播标题不能为空
	public static final int BBS_TYPE_NOT_NULL  = 65 ;//广播类型不能为空
	public static final int BBS_SEND_NUM_NOT_NULL  = 66 ;//广播发送数量不能为空
	public static final int BBS_CONTENT_NOT_NULL  = 67 ;//广播内容不能为空
	public static final int BBS_TITLE_LENGTH   = 68 ;//标题长度超过限制
	public static final int BBS_CONTENT_LENGTH  = 69 ;//内容长度超过限制
	public static final int COMMENT_ID_NOT_NULL   = 70 ;//评论的ID不能为空
	public static final int COMMENT_BBS_ID_NOT_NULL   = 71 ;//评论的广播ID不能为空
	public static final int COMMENT_CONTENT_NOT_NULL   = 72 ;//评论内容不能为空
	public static final int COMMENT_CONTENT_LENGTH   = 73 ;//评论内容长度超过限制
	public static final int MESSAGE_CHANGE_STATUS_SUCCESS   = 74 ;//状态标识更改成功
	public static final int MESSAGE_CHANGE_STATUS_FAIL   = 75 ;//状态标识更改失败
	public static final int MESSAGE_SEND_SUCCESS   = 76 ;//消息记录添加成功
	public static final int MESSAGE_SEND_FAIL   = 77 ;//消息记录添加失败
	public static final int APPLY_ID_NOT_NULL   = 78 ;//申请人ID不能为空
	public static final int APPLY_NUMBER_NOT_NULL   = 79 ;//申请数量不能为空
	public static final int APPLY_NUMBER_NOT_ZERO   = 80 ;//申请数量不能为0
	public static final int APPLY_REASON_NOT_NULL   = 81 ;//申请理由不能为空
	public static final int APPLY_REASON_LENGTH   = 82 ;//申请理由长度超过限制
	public static final int SEND_REASON_NOT_NULL   = 83 ;//注册奖励说明不能为空
	public static final int DEPARTMENT_BALANCE_LACK   = 84 ;//部门余额不足
	public static final int BBS_BALANCE_NOT_ENOUGH   = 85 ;//发送关注不足
	public static final int BBS_VOTE_REPEAT   = 86 ;//用户投票重复
	public static final int STUDY_PAPER_ID_NOT_NULL   = 87 ;//问卷ID不能为空
	public static final int GIFT_NO_ATTENTION   = 88 ;//礼品无法分享
	public static final int OPEN_ID_NOT_BLIND   = 89 ;//获得了OPENID 但是没有获得昵称以及其他信息 说明该OPENID没有绑定用户信息
	public static final int RECEIVER_NOT_FOUNT   = 90 ;//未找到接收者
	public static final int INFO_SCREEN   = 91 ;//信息筛选
	public static final int INFO_DELETE   = 92 ;//信息删除
	
	/**
	 * Starts the exception block right after the last business code, 92; the five values 94 to 98
	 * each name a more specific problem.
	 */
	public static final int T_RESULT_MAX_VALUE = 93;//网络异常返回值
	public static final int T_RESULT_EX_MALFORMED_URL = 94;//URL格式异常
	public static final int T_RESULT_EX_JSON_EXC = 95;//JSON解析异常
	public static final int T_RESULT_EX_SERVER_EXC = 96;//服务器异常
	public static final int T_RESULT_EX_CHECK_SERVER_PATH= 97;//请检查服务器地址
	public static final int T_RESULT_EX_CONNECT_TIMEOUT= 98;//连接超时
	
	/**
	 * 99 is a success code separate from T_RESULT_OK, and 101 is the highest value in the
	 * interface.
	 */
	public static final int T_RESULT_LOGIN_OK = 99;// 登录成功
	public static final int T_RESULT_LOGIN_INVALID_PARAM = 100;// 登录非法参数
	public static final int T_RESULT_NET_DISCONNECT = 101;// 网络未连接
}
