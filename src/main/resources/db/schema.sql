-- 问卷后台的表, 启动时建立 (MainLauncher.init)
CREATE TABLE IF NOT EXISTS question (
    qid VARCHAR(64) NOT NULL PRIMARY KEY,
    qtitle VARCHAR(255),
    qflag INT,
    qctime DATETIME,
    qcreator VARCHAR(64),
    qlx INT,
    ctMode INT,
    startTime DATETIME,
    endTime DATETIME,
    canRepeatedAnswer TINYINT(1),
    canRepeatedAnswerNum INT,
    isRaffle TINYINT(1),
    raffleRule TEXT,
    raffleScore INT,
    raffleWinnerUserNum INT,
    activityUserScopeId INT
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS question_issue (
    iid VARCHAR(64) NOT NULL PRIMARY KEY,
    iqid VARCHAR(64),
    ipxbh INT,
    fraction INT,
    displayDate DATE
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS question_wor (
    wid VARCHAR(64) NOT NULL PRIMARY KEY,
    wiid VARCHAR(64),
    wpxbh INT,
    wtxt VARCHAR(255),
    wimg VARCHAR(500),
    correct INT,
    price DECIMAL(10, 2)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS question_reply (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    qid VARCHAR(64),
    issueId VARCHAR(64),
    rwid VARCHAR(64),
    userId VARCHAR(64),
    number INT
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS question_winner (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    questionId VARCHAR(64),
    userId VARCHAR(64),
    winDate DATE,
    loginName VARCHAR(64),
    userName VARCHAR(64),
    mobile VARCHAR(32),
    score INT,
    unitId VARCHAR(64),
    unitName VARCHAR(255),
    unionId VARCHAR(64),
    unionName VARCHAR(255),
    isReceive INT DEFAULT 0,
    receiveTime DATETIME
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS question_user_score (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    questionId VARCHAR(64),
    userId VARCHAR(64),
    answerDate DATE,
    answerNum INT,
    score INT
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS question_answer_user_score (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    questionId VARCHAR(64),
    userId VARCHAR(64),
    answerDate DATE,
    answerNum INT,
    subjectScore INT
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS question_signer (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    questionId VARCHAR(64),
    userId VARCHAR(64),
    signerUserName VARCHAR(64),
    signerPhone VARCHAR(32),
    signerAddress VARCHAR(500)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS sys_task (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    name VARCHAR(255),
    jobClass VARCHAR(255),
    note VARCHAR(255),
    cron VARCHAR(64),
    data TEXT,
    disabled TINYINT(1)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS sys_union (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    unionName VARCHAR(255)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS sys_unit (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    name VARCHAR(255),
    unionId VARCHAR(64),
    unitCode VARCHAR(64)
) DEFAULT CHARSET = utf8mb4;

-- 平台账号, password, roles, permissions 属于登录替身 (stubs/)
CREATE TABLE IF NOT EXISTS sys_user (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    loginName VARCHAR(64) NOT NULL UNIQUE,
    userName VARCHAR(64),
    unitId VARCHAR(64),
    password VARCHAR(255),
    roles VARCHAR(500),
    permissions VARCHAR(1000)
) DEFAULT CHARSET = utf8mb4;

-- 职工
CREATE TABLE IF NOT EXISTS `user` (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    loginname VARCHAR(64),
    username VARCHAR(64),
    sex VARCHAR(8),
    mobile VARCHAR(32),
    unitid VARCHAR(64),
    unitname VARCHAR(255),
    unitcode VARCHAR(64),
    unionid VARCHAR(64),
    unionname VARCHAR(255),
    unioncode VARCHAR(64),
    member INT,
    welfareMember INT
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS activity_user_scope (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    groupId INT,
    userId VARCHAR(64)
) DEFAULT CHARSET = utf8mb4
