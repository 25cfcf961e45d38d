-- Mail templates read by MailTemplateMapper; name is the template name with its locale, e.g. welcome.en_US
CREATE TABLE IF NOT EXISTS mailTemplate (
  name VARCHAR(255) NOT NULL PRIMARY KEY,
  titleTemplate TEXT NOT NULL,
  contentTemplate TEXT NOT NULL
) DEFAULT CHARSET = utf8mb4;
