CREATE TABLE IF NOT EXISTS authorization_info (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    app_id VARCHAR(128),
    authorizer_app_id VARCHAR(128),
    authorizer_refresh_token VARCHAR(512)
);

CREATE TABLE IF NOT EXISTS wechat_user (
    id VARCHAR(128) NOT NULL PRIMARY KEY,
    nickname VARCHAR(255),
    subscribe_time VARCHAR(32)
);
