// Stand-in sign-in adapter for Parse Server's "facebook" and "google" auth providers; it calls no
// outside host. authData is accepted when it has a non-empty id and a token (access_token or
// id_token); the app id check always passes.
module.exports = {
  validateAuthData(authData) {
    const a = authData || {};
    if (a.id && (a.access_token || a.id_token)) return Promise.resolve();
    return Promise.reject(new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Invalid auth data: id and token are required.'));
  },
  validateAppId() {
    return Promise.resolve();
  },
};
