-- The example's mail template, in en_US
REPLACE INTO mailTemplate (name, titleTemplate, contentTemplate) VALUES
  ('welcome.en_US', '{{mail.appPrefix}} Welcome, {{name}}', '<p>Hello {{name}}, welcome to <a href="{{root.url}}">{{root.url}}</a>.</p>');
