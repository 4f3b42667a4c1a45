// Stand-in email adapter for Parse Server (no mail is sent): appends each mail as one JSON line
// {to, subject, text} to stubs/.run/mail.log, or to the file named by env MAIL_LOG.
const fs = require('fs'), path = require('path');
module.exports = () => ({
  sendMail({ to, subject, text }) {
    const file = process.env.MAIL_LOG || path.join(__dirname, '.run', 'mail.log');
    fs.mkdirSync(path.dirname(file), { recursive: true });
    fs.appendFileSync(file, JSON.stringify({ to, subject, text }) + '\n');
    return Promise.resolve();
  },
});
