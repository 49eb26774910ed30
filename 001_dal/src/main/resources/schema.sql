-- Every table the mappers use. chat_content is split by chat_id over chat_content_0..3
-- (dal.sharding.HashShardingTableAlgorithm); the four tables are alike.

CREATE TABLE IF NOT EXISTS user
(
    id          BIGINT       NOT NULL PRIMARY KEY,
    open_id     VARCHAR(64)  NOT NULL UNIQUE,
    nickname    VARCHAR(64)  NULL,
    face        VARCHAR(512) NULL,
    status      INT          NOT NULL DEFAULT 0 COMMENT 'UserStatusEnum',
    reference   VARCHAR(64)  NULL COMMENT '推荐人 openId',
    login_time  DATETIME     NULL
);

CREATE TABLE IF NOT EXISTS user_setting
(
    user_id          BIGINT       NOT NULL PRIMARY KEY,
    model            INT          NOT NULL DEFAULT 0,
    creative_ability INT          NOT NULL DEFAULT 2,
    open_ai_key      VARCHAR(128) NULL
);

CREATE TABLE IF NOT EXISTS account
(
    user_id BIGINT NOT NULL PRIMARY KEY,
    account BIGINT NOT NULL DEFAULT 0 COMMENT '余额，单位：分'
);

CREATE TABLE IF NOT EXISTS bill
(
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    user_id     BIGINT       NOT NULL,
    account     BIGINT       NOT NULL COMMENT '金额，单位：分',
    type        INT          NOT NULL COMMENT 'BillTypeEnum',
    `explain`   VARCHAR(512) NULL,
    KEY idx_user (user_id)
);

CREATE TABLE IF NOT EXISTS statistics
(
    id          BIGINT      NOT NULL AUTO_INCREMENT PRIMARY KEY,
    user_id     BIGINT      NOT NULL,
    name        VARCHAR(64) NOT NULL,
    count       BIGINT      NOT NULL DEFAULT 0,
    create_time DATETIME    NOT NULL DEFAULT CURRENT_TIMESTAMP,
    KEY idx_user (user_id)
);

CREATE TABLE IF NOT EXISTS chat
(
    id          BIGINT      NOT NULL PRIMARY KEY,
    user_id     BIGINT      NOT NULL,
    chat_name   VARCHAR(64) NOT NULL,
    type        INT         NOT NULL DEFAULT 0 COMMENT 'ChatTypeEnum: 0 聊天, 1 绘画',
    KEY idx_user (user_id)
);

CREATE TABLE IF NOT EXISTS chat_setting
(
    chat_id          BIGINT       NOT NULL PRIMARY KEY,
    user_id          BIGINT       NOT NULL,
    model            INT          NOT NULL DEFAULT 0,
    creative_ability INT          NOT NULL DEFAULT 2,
    open_ai_key      VARCHAR(128) NULL
);

CREATE TABLE IF NOT EXISTS chat_content_0
(
    id                BIGINT       NOT NULL PRIMARY KEY,
    user_id           BIGINT       NOT NULL COMMENT '0 为助手的回答',
    chat_id           BIGINT       NOT NULL,
    question_id       BIGINT       NULL COMMENT '回答对应的提问',
    model             INT          NULL,
    temperature       INT          NULL COMMENT '温度值乘以 10',
    role              VARCHAR(16)  NULL,
    content           MEDIUMTEXT   NULL,
    keyword           VARCHAR(512) NULL,
    type              INT          NOT NULL DEFAULT 0,
    status            INT          NOT NULL DEFAULT 0,
    input_tokens      INT          NULL,
    output_tokens     INT          NULL,
    gpt_model         VARCHAR(64)  NULL,
    gpt_content_id    VARCHAR(128) NULL,
    gpt_response_time DATETIME     NULL,
    gpt_complete_time DATETIME     NULL,
    KEY idx_chat (chat_id)
);

CREATE TABLE IF NOT EXISTS chat_content_1 LIKE chat_content_0;
CREATE TABLE IF NOT EXISTS chat_content_2 LIKE chat_content_0;
CREATE TABLE IF NOT EXISTS chat_content_3 LIKE chat_content_0;

CREATE TABLE IF NOT EXISTS copy_info
(
    id        BIGINT        NOT NULL AUTO_INCREMENT PRIMARY KEY,
    type      INT           NOT NULL COMMENT '0 会话轮数项, 1 绘画轮数项, 2 会话tip, 3 分享项',
    content   VARCHAR(1024) NULL,
    image_url VARCHAR(512)  NULL,
    weight    INT           NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS data_shadow
(
    id          BIGINT        NOT NULL PRIMARY KEY,
    user_id     BIGINT        NOT NULL DEFAULT 0,
    name        VARCHAR(64)   NOT NULL UNIQUE,
    description VARCHAR(512)  NULL,
    keywords    VARCHAR(1024) NULL
);

CREATE TABLE IF NOT EXISTS data_shadow_keyword
(
    id             BIGINT       NOT NULL PRIMARY KEY,
    keyword        VARCHAR(128) NOT NULL,
    data_shadow_id BIGINT       NOT NULL,
    KEY idx_keyword (keyword)
);

CREATE TABLE IF NOT EXISTS novel
(
    id          BIGINT       NOT NULL PRIMARY KEY,
    user_id     BIGINT       NOT NULL,
    title       VARCHAR(200) NOT NULL,
    type        VARCHAR(200) NULL,
    file_name   VARCHAR(256) NULL,
    UNIQUE KEY uk_user_title (user_id, title)
);

CREATE TABLE IF NOT EXISTS novel_scene
(
    id          BIGINT     NOT NULL PRIMARY KEY,
    user_id     BIGINT     NOT NULL,
    novel_id    BIGINT     NOT NULL,
    seq         INT        NOT NULL,
    content     MEDIUMTEXT NULL,
    next_option TEXT       NULL,
    KEY idx_novel (novel_id)
);

CREATE TABLE IF NOT EXISTS paper
(
    id          BIGINT       NOT NULL PRIMARY KEY,
    user_id     BIGINT       NOT NULL,
    title       VARCHAR(200) NOT NULL,
    outline     MEDIUMTEXT   NULL,
    text        MEDIUMTEXT   NULL,
    summary     TEXT         NULL,
    keywords    TEXT         NULL,
    reference   TEXT         NULL,
    status      INT          NOT NULL DEFAULT 0 COMMENT 'PaperStatusEnum',
    pay_status  INT          NOT NULL DEFAULT 0 COMMENT 'PaperPayStatusEnum',
    file_name   VARCHAR(256) NULL,
    KEY idx_user (user_id)
);
